package com.app.mobile;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * The floating action mode App starts for a view: its menu shows in a MenuPopupController's toolbar next to the
 * content rect the callback gives for the view.
 */
public final class ContextActionMode extends ActionMode {
	public final App activity;
	public final ActionModeWrapper callback;
	public final View origin;
	public final Menu menu;
	/**
	 * menuController and visibilityHelper must be set before invalidate, a focus change or finish,
	 * since they are used unchecked.
	 */
	public MenuPopupController menuController;
	public ToolbarVisibilityHelper visibilityHelper;
	public final Rect contentRect = new Rect();
	public final int[] location = new int[2];

	public ContextActionMode(App activity, ActionModeWrapper callback, View origin) {
		this.activity = activity;
		this.callback = callback;
		this.origin = origin;
		this.menu = new ActionMenu(activity);
		// Marks the mode as floating, matching the toolbar placed beside the content rect.
		setType(TYPE_FLOATING);
	}

	@Override
	public void invalidate() {
		// The callback may change the menu first; the toolbar then moves to the current content
		// rect.
		callback.onPrepareActionMode(this, menu);
		invalidateContentRect();
	}

	/** The callback's content rect, moved onto the screen, becomes the toolbar's place. */
	@Override
	public void invalidateContentRect() {
		callback.onGetContentRect(this, origin, contentRect);
		// The callback's rect is in view coordinates. Adding the view's screen position gives
		// screen ones, so (10,20) in a view at (100,300) becomes (110,320).
		origin.getLocationOnScreen(location);
		contentRect.offset(location[0], location[1]);
		menuController.visibleBounds.set(contentRect);
		visibilityHelper.update();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		visibilityHelper.windowFocused = hasWindowFocus;
		visibilityHelper.update();
	}

	@Override
	public void finish() {
		visibilityHelper.active = false;
		callback.onDestroyActionMode(this);
	}

	@Override
	public Menu getMenu() {
		return menu;
	}

	@Override
	public MenuInflater getMenuInflater() {
		// A new inflater is made on each call; none is kept.
		return new MenuInflater(activity);
	}

	// A floating toolbar has no title, subtitle or custom view.
	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	public void setTitle(int resId) {
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
	}

	@Override
	public void setSubtitle(int resId) {
	}

	@Override
	public void setCustomView(View view) {
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	@Override
	public View getCustomView() {
		return null;
	}
}
