/*
 * Tracks device orientation from the sensor and applies a new screen orientation only after it has
 * stayed unchanged for more than 555 ms. mode 0 works on App's static fields and hands the result
 * to native code or App.setInterfaceOrientation; mode 1 works on a CaptureActivity's own fields
 * and calls setRequestedOrientation. Both constructors seed and request the starting orientation,
 * then read and watch the auto-rotate setting.
 */
package com.app.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.google.zxing.client.android.CaptureActivity;

public final class OrientationListener extends OrientationEventListener {

	public final Activity owner;
	/**
	 * 0 for an App owner, 1 for a CaptureActivity owner; each switch below casts owner by it.
	 */
	public final int mode;
	
	public OrientationListener(App app, Activity activity) {
		super(activity);
		// owner is the App; the activity argument only serves as the context for the sensor
		// listener.
		owner = app;
		mode = 0;
		
		final int orientation = Utils.getScreenOrientation(); 
		App.currentOrientation = App.pendingOrientation = orientation;
		app.setRequestedOrientation(orientation);

		// stop listening while auto-rotation is locked
		ContentResolver cr = app.getContentResolver();
		// A setting of 0 means auto-rotate is off; the observer registered next is notified of
		// later changes to this setting.
		app.rotationLocked = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
		cr.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, app.rotationObserver);
		if(app.rotationLocked) {
			disable();
		}
	}

	public OrientationListener(CaptureActivity owner, Activity activity) {
		super(activity, SensorManager.SENSOR_DELAY_NORMAL);
		this.owner = owner;
		mode = 1;
		
		// setup rotation mode
        final int screenRotation = ((WindowManager) owner.getSystemService("window")).getDefaultDisplay().getRotation();
        owner.pendingOrientation = owner.currentOrientation = owner.mapRotationToOrientation(screenRotation);
        owner.setRequestedOrientation(owner.currentOrientation);

        // stop listening while auto-rotation is locked
        ContentResolver cr = owner.getContentResolver();
        owner.rotationLocked = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, owner.rotationObserver);
        if(owner.rotationLocked)
            disable();
	}

	@Override
	public void onOrientationChanged(int orientation) {
		switch (mode) {
		case 0:
			{
				App owner = (App)this.owner;
				int sensorOrientation;
				if (orientation != ORIENTATION_UNKNOWN) {
					// Shifting by 45 degrees centers each quadrant, so r / 90 is 0 to 3:
					// orientation 0 gives 45 and 0, 100 gives 305 and 3, 300 gives 105 and 1, and
					// 46 through 135 give 3.
					final int r = (405 - orientation) % 360;
					sensorOrientation = Utils.mapRotationToOrientation(r / 90);
					if (App.pendingOrientation != sensorOrientation) {
						App.orientationChangedAt = System.currentTimeMillis();
						App.pendingOrientation = sensorOrientation;
					}
				} else if (App.pendingOrientation != App.currentOrientation) {
					App.orientationChangedAt = System.currentTimeMillis();
					sensorOrientation = App.currentOrientation;
					App.pendingOrientation = sensorOrientation;
				}

				// orientationChangedAt is reset on each new pending value, so the commit waits for
				// a later callback more than 555 ms after the last change.
				if(App.orientationChangedAt != 0) {
					long t = System.currentTimeMillis();
					if(t - App.orientationChangedAt > 555) {
						App.orientationChangedAt = 0;
						if(App.currentOrientation != App.pendingOrientation) {
							UIView.needsVisibleAreaUpdate = true;
							// Without an app view the orientation is applied directly; otherwise
							// native code is told about it.
							if(owner.appView == null) {
								App.setInterfaceOrientation(App.currentOrientation = App.pendingOrientation);
							} else {
								App.NativeOnOrientationChanged(App.currentOrientation = App.pendingOrientation);
							}
						}
					}
				}
			}
			break;
		case 1:
			{
				CaptureActivity owner = (CaptureActivity)this.owner;
				int sensorOrientation;
				if (orientation != ORIENTATION_UNKNOWN) {
					final int r = (405 - orientation) % 360;
					sensorOrientation = owner.mapRotationToOrientation(r / 90);
					if (owner.pendingOrientation != sensorOrientation) {
						owner.orientationChangedAt = System.currentTimeMillis();
						owner.pendingOrientation = sensorOrientation;
					}
				} else if (owner.pendingOrientation != owner.currentOrientation) {
					owner.orientationChangedAt = System.currentTimeMillis();
					owner.pendingOrientation = owner.currentOrientation;
				}

				if(owner.orientationChangedAt != 0) {
					long t = System.currentTimeMillis();
					// Same 555 ms debounce as above; orientationChangedAt holds the timestamp, 0 meaning
					// nothing pending.
					if(t - owner.orientationChangedAt > 555) {
						owner.orientationChangedAt = 0;
						int menuOrientation = owner.currentOrientation;
						int pendingOrientation = owner.pendingOrientation;
						if(menuOrientation != pendingOrientation) {
							owner.currentOrientation = pendingOrientation;
							owner.setRequestedOrientation(pendingOrientation);
						}
					}
				}
			}
			break;
		}
	}
	
	@Override
	public void enable() {
		switch(mode) {
		case 0:
			if (!((App)owner).rotationLocked)
				super.enable();
			break;
		case 1:
			if (!((CaptureActivity)owner).rotationLocked)
				super.enable();
			break;
		}
		
	}
}
