/*
 * Maps a tapped row to its MenuItem through listView's adapter and passes it to the owner's menu
 * item listener, doing nothing when no listener is set.
 */
package com.app.mobile;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

public final class ItemClickListener implements AdapterView.OnItemClickListener {

	public final AnimatedOverlay owner;

	public final MenuListView listView;

	public ItemClickListener(AnimatedOverlay owner,
			MenuListView listView) {
		this.owner = owner;
		this.listView = listView;		
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		MenuItem item = (MenuItem) listView.getAdapter().getItem(position);

		MenuItem.OnMenuItemClickListener listener = owner.menuItemClickListener;
		if (listener != null)
			listener.onMenuItemClick(item);
	}
}
