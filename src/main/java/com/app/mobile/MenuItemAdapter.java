package com.app.mobile;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Adapter with two row layouts, headers and regular items, so convertView is only reused within
 * the same type.
 */
public final class MenuItemAdapter extends ArrayAdapter {

	public final AnimatedOverlay owner;

	public MenuItemAdapter(AnimatedOverlay owner, Context context) {
		super(context, 0);
		this.owner = owner;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is a header, 0 a regular item; must stay below getViewTypeCount().
		return MenuPopupController.isIconOnly((MenuItem)getItem(position)) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		// header items and regular items
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CertificateVerifier n = owner.toolbar;
		MenuItem item = (MenuItem)getItem(position);
		int textColor = owner.expandedSize.width();
		return MenuPopupController.isIconOnly(item)
			? n.getOverflowImageView(item, textColor, convertView)
			: n.getOverflowTextView(item, textColor, convertView);
	}
}
