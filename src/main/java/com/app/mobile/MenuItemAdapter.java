package com.app.mobile;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Adapter with two row layouts, icon-only items and text items, so convertView is only reused
 * within the same type.
 */
public final class MenuItemAdapter extends ArrayAdapter {

	public final AnimatedOverlay owner;

	public MenuItemAdapter(AnimatedOverlay owner, Context context) {
		super(context, 0);
		this.owner = owner;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is an icon-only item, 0 a text item; must stay below getViewTypeCount().
		return MenuPopupController.isIconOnly((MenuItem)getItem(position)) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		// icon-only items and text items
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CertificateVerifier helper = owner.overflowViewHelper;
		MenuItem item = (MenuItem)getItem(position);
		int minWidth = owner.expandedSize.width();
		return MenuPopupController.isIconOnly(item)
			? helper.getOverflowImageView(item, minWidth, convertView)
			: helper.getOverflowTextView(item, minWidth, convertView);
	}
}
