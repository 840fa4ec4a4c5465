/*
 * Shows an action mode menu built from parallel label and id arrays, and reports the user's choice
 * to native code through UIView.onActionItemClicked. The finished flag makes that report happen
 * once per action mode: a click sends the item id, while a mode destroyed without a click sends
 * -1.
 */
package com.app.mobile;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public final class ActionModeCallback2 extends ActionMode.Callback2 {
	public final UIView view;
	public final String[] labels;
	/**
	 * Four values, left, top, right and bottom, used as the content rect when not null.
	 */
	public final int[] contentRect;
	public final int[] itemIds;
	public boolean finished;
	
	public ActionModeCallback2(UIView view, String[] items, int[] itemIds, int[] contentRect) {
		this.view = view;
		this.labels = items;
		this.itemIds = itemIds;
		this.contentRect = contentRect;
	}

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        for (int i = 0; i < labels.length; ++i) {
            // itemIds must be at least as long as labels, since each label is paired with the id
            // at the same index.
            MenuItem item = menu.add(Menu.NONE, itemIds[i], 0, labels[i]);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    public final void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        int[] rect = contentRect;
        if (rect != null) {
            outRect.set(rect[0], rect[1], rect[2], rect[3]);
        } else {
            // Here view is the method parameter, not the field; without a rect the whole view area
            // is reported.
            if (view != null) {
                outRect.set(0, 0, view.getWidth(), view.getHeight());
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (!finished) {
            UIView.onActionItemClicked(itemId, view.nativeView);
            // Set before mode.finish(), which leads to onDestroyActionMode, so the -1 report is
            // skipped after a click.
            finished = true;
        }

        mode.finish();
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        if (!finished) {
            UIView.onActionItemClicked(-1, view.nativeView);
            finished = true;
        }

        view.contextActionMode = null;
    }

}
