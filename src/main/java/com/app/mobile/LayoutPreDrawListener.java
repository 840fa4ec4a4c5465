package com.app.mobile;

import android.view.ViewTreeObserver;

/** Before each frame of the action mode's view, the toolbar follows the content rect. */
public final class LayoutPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	public final ContextActionMode mode;

	public LayoutPreDrawListener(ContextActionMode mode) {
		this.mode = mode;
	}

	@Override
	public boolean onPreDraw() {
		mode.invalidateContentRect();
		// Returning true lets the frame draw; the rect is only refreshed.
		return true;
	}
}
