/*
 * Tracks device rotation from orientation sensor events. Once a new rotation has been held for
 * more than 150 ms, it asks the capture activity to rotate its controls from the initial rotation
 * to the new one, which then becomes the initial rotation.
 */
package com.app.mobile;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public final class OrientationWatcher extends OrientationEventListener {
	public final CaptureActivity activity;
	public long lastChangeTime = 0L;
	public int lastRotation = CaptureActivity.initialRotation;

	public OrientationWatcher(CaptureActivity activity, Context context) {
		super(context, SensorManager.SENSOR_DELAY_UI);
		this.activity = activity;
	}

	@Override
	public void onOrientationChanged(int deg) {
		if (deg != OrientationEventListener.ORIENTATION_UNKNOWN) {
			// snap to the nearest multiple of 90 degrees
			int newRotation = (405 - deg) / 90 * 90;
			while (newRotation >= 360) newRotation -= 360;
			// For example, 10 degrees gives 395 / 90 * 90 = 360, which wraps to 0, and 100 degrees
			// gives 270.
			CaptureActivity.currentRotation = newRotation;
			if (lastRotation != newRotation) {
				lastChangeTime = System.currentTimeMillis();
				lastRotation = CaptureActivity.currentRotation;
			}
		}
		if (lastChangeTime != 0L) {
			// The delay is checked only when a later sensor event arrives, so a rotation must last
			// more than 150 ms before the controls turn.
			if (System.currentTimeMillis() - lastChangeTime > 150L) {
				lastChangeTime = 0L;
				if (CaptureActivity.initialRotation != CaptureActivity.currentRotation) {
					activity.rotateControls(CaptureActivity.initialRotation, CaptureActivity.currentRotation);
					CaptureActivity.initialRotation = CaptureActivity.currentRotation;
				}
			}
		}
	}
}
