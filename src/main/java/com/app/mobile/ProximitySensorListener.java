package com.app.mobile;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Reports the proximity sensor to the engine: near when the distance is below the sensor's maximum range.
 */
public final class ProximitySensorListener implements SensorEventListener {
	@Override
	public final void onSensorChanged(SensorEvent event) {
		// Sensors that report only near or far give 0 or the maximum range, so this still yields a
		// boolean.
		App.NativeOnProximityStateChanged(event.values[0] < event.sensor.getMaximumRange());
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
