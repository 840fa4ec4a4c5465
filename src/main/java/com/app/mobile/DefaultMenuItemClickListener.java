package com.app.mobile;

import android.view.MenuItem;

/** The item click listener of a MenuPopupController that nobody gave one: it handles no click. */
public final class DefaultMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returning false leaves the click unconsumed, so default handling goes on.
		return false;
	}
}
