package com.app.mobile;

import android.hardware.Camera;

/**
 * Autofocus result that nobody needs.
 */
public final class EmptyAutoFocusCallback implements Camera.AutoFocusCallback {
	/**
	 * Success and failure are both ignored; this only satisfies Camera.autoFocus.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}
}
