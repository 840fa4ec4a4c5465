/*
 * Every step goes to the wrapped callback. onCreateActionMode also asks the engine for item titles
 * and ids through UIEdit and keeps the ids in itemIds. onActionItemClicked matches a clicked item
 * against those ids.
 */
package com.app.mobile;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/** Wraps a UIEdit's selection action mode callback: adds the engine's menu items and reports their clicks to it. */
public final class MenuCallback extends ActionMode.Callback2 {
	public final UIEdit edit;
	public final ActionMode.Callback delegate;
	public int[] itemIds;

	public MenuCallback(UIEdit edit, ActionMode.Callback delegate) {
		this.edit = edit;
		this.delegate = delegate;
	}

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The delegate builds the menu first, so the engine's items come after its items. Its
		// return value decides whether the mode starts.
		boolean created = delegate.onCreateActionMode(mode, menu);
		String[] titles = UIEdit.getContextMenuItemsText(edit.nativeView);
		itemIds = UIEdit.getContextMenuItemsID(edit.nativeView);
		// Items are added only when both arrays exist. Titles and ids pair by index, so itemIds
		// needs at least as many entries as titles.
		if (titles != null && itemIds != null) {
			for (int i = 0; i < titles.length; ++i) menu.add(Menu.NONE, itemIds[i], 0, titles[i]);
		}
		return created;
	}

	@Override
	public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return delegate.onPrepareActionMode(mode, menu);
	}

	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// A click whose id is not among the engine's ids goes on to the delegate.
		if (itemIds != null) {
			for (int id : itemIds) {
				if (id == item.getItemId()) {
					UIEdit.actionItemClicked(id, edit.nativeView);
					// An engine item closes the mode right after the engine is told of the click.
					mode.finish();
					return true;
				}
			}
		}
		return delegate.onActionItemClicked(mode, item);
	}

	@Override
	public final void onDestroyActionMode(ActionMode mode) {
		delegate.onDestroyActionMode(mode);
	}

	@Override
	public final void onGetContentRect(ActionMode mode, View view, Rect outRect) {
		// A plain Callback has no content rect, so the rect from the Callback2 base class is used.
		if (delegate instanceof ActionMode.Callback2) ((ActionMode.Callback2) delegate).onGetContentRect(mode, view, outRect);
		else super.onGetContentRect(mode, view, outRect);
	}
}
