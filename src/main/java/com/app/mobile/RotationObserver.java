/*
 * Keeps App.rotationLocked equal to the system auto-rotate switch.
 */
package com.app.mobile;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/**
 * Follows the system auto-rotation switch: while rotation is locked App's OrientationListener is
 * off.
 */
public final class RotationObserver extends ContentObserver {
	public final App app;

	public RotationObserver(App app) {
		// The Handler binds to the looper of the thread that builds this observer, and onChange
		// runs on that thread.
		super(new Handler());
		this.app = app;
	}

	@Override
	public void onChange(boolean selfChange) {
		// A missing setting reads as 0 and so counts as locked.
		app.rotationLocked = Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
		OrientationListener listener = app.orientationListener;
		// With no listener, only the flag is stored.
		if (listener != null) {
			if (app.rotationLocked)
				listener.disable();
			else
				listener.enable();
		}
	}
}
