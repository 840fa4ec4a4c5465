package com.app.mobile;

import android.app.AlertDialog;

/**
 * A small action posted to the UI thread for its target. Kind 1: the native libraries could not be loaded; a dialog
 * tells so and its button finishes the App (target).
 */
public final class ActionRunnable implements Runnable {
	/**
	 * kind picks both the action and target's type; a target of another type throws
	 * ClassCastException.
	 */
	public final int kind;
	public final Object target;

	public ActionRunnable(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		// Kinds other than 1, 4, 5 and 6 do nothing.
		switch (kind) {
		// Not cancelable, so back or outside taps cannot dismiss it; only the button ends it.
		case 1:
			// The engine is not loaded, so its string table cannot be used for the text.
			new AlertDialog.Builder((App) target).setTitle("Error").setMessage("The application could not be started: its native libraries failed to load.")
					.setPositiveButton("OK", new PermissionRequestClickListener(this, 2)).setCancelable(false).create().show();
			return;
		case 4:
			// CameraOldImpl: the capture controls follow the preview state.
			((CameraOldImpl) target).activity.setupControls(((CameraOldImpl) target).previewing);
			return;
		case 5:
			// The overflow list finished opening or closing: the popup's parts go to their resting places.
			((AnimationStateListener) target).owner.layoutViews();
			((AnimationStateListener) target).owner.updateTouchRegion();
			return;
		case 6:
			// RTL popup content, laid out once the container has its size, is shown again.
			((AnimatedOverlay) target).layoutViews();
			((AnimatedOverlay) target).updateTouchRegion();
			((AnimatedOverlay) target).container.setAlpha(1.0f);
			return;
		}
	}
}
