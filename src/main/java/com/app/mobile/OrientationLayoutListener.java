/*
 * On each global layout of the capture activity in multi-window mode, rotates the root layout
 * against the current screen orientation. It acts only when the orientation differs from the last
 * one recorded.
 */
package com.app.mobile;

import android.content.pm.ActivityInfo;
import android.view.ViewTreeObserver;

public final class OrientationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final CaptureActivity activity;

	public OrientationLayoutListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		CaptureActivity a = activity;
		if (a.isInMultiWindowMode()) {
			int orientation = Utils.getScreenOrientation();
			if (a.pendingOrientation != orientation) {
				// Any other orientation value leaves the rotation unchanged but is still recorded,
				// so it is not handled again until the orientation changes.
				switch (orientation) {
					case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
						a.rootLayout.setRotation(0);
						break;
					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
						a.rootLayout.setRotation(-180);
						break;
					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
						a.rootLayout.setRotation(-270);
						break;
					case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
						a.rootLayout.setRotation(-90);
						break;
				}
				a.pendingOrientation = orientation;
			}
		}
	}
}
