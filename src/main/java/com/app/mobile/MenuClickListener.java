package com.app.mobile;

import android.view.MenuItem;

/** Hands a click on a toolbar item to the action mode's callback. */
public final class MenuClickListener implements MenuItem.OnMenuItemClickListener {
	public final ContextActionMode mode;

	public MenuClickListener(ContextActionMode mode) {
		this.mode = mode;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The callback's result is returned, so it decides whether the click counts as handled.
		return mode.callback.onActionItemClicked(mode, item);
	}
}
