/*
 * Checks how App turns device orientation into interface orientation. Accelerometer readings, or
 * direct listener calls, go to OrientationListener. A turn is reported to the engine only when a
 * reading arrives while the new orientation has held long enough. The wait is measured on
 * SystemClock, advanced by hold. Without content, App sets the orientation itself. Locking
 * rotation in system settings unregisters the listener, and unlocking registers it again. A
 * rotatable frame turned a quarter swaps its measured width and height.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;

import engine.Engine;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/** App follows the device's orientation (555 ms debounce) or applies the requested one. */
@RunWith(RobolectricTestRunner.class)
public class OrientationTest {
	ShadowSensorManager sensors;
	/**
	 * Added to the shadow sensor manager in setUp so the listener has an accelerometer to register
	 * with.
	 */
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	ContentResolver resolver;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		resolver = context.getContentResolver();
		// Rotation is unlocked at the start, so the listener is active when the App starts.
		Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
	}

	void tilt(float x, float y) {
		// A reading with gravity on x and y only, with z at 0, describes a device held upright.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 0}).build());
	}

	static void hold(int millis) {
		// The wait is measured only on this clock, and nothing runs between calls, so each hold
		// just moves time forward.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
	}

	@Test
	public void aTurnThatHoldsReachesTheEngine() throws Exception {
		App app = AppRun.start().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
		// Clears the calls made during start-up so only the tilt's report is counted.
		Engine.calls.clear();
		// the device turned a quarter clockwise (sensor angle 90), readings jitter a little
		tilt(-9.8f, 0);
		hold(600);
		// The report is not made by a timer. This second reading, 600 ms after the first and past
		// the 555 ms wait, triggers it.
		tilt(-9.8f, 0.3f);
		assertEquals(Collections.singletonList("NativeOnOrientationChanged[" + ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
				+ "]"), Engine.calls("NativeOnOrientationChanged"));
		// the engine then sets the interface orientation
		App.setInterfaceOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, app.getRequestedOrientation());
	}

	@Test
	public void briefTiltsAreIgnored() throws Exception {
		App app = AppRun.start().get();
		OrientationListener listener = app.orientationListener;
		Engine.calls.clear();
		// 90 lasts only 300 ms before the angle returns near 0, the current portrait orientation.
		// The 900 ms that follow bring no change to report.
		listener.onOrientationChanged(90);
		hold(300);
		listener.onOrientationChanged(0);
		hold(300);
		listener.onOrientationChanged(5);
		hold(300);
		listener.onOrientationChanged(2);
		assertEquals(Collections.emptyList(), Engine.calls("NativeOnOrientationChanged"));
		// lying flat (no angle) falls back to the current orientation and restarts the wait
		listener.onOrientationChanged(270);
		hold(500);
		listener.onOrientationChanged(OrientationListener.ORIENTATION_UNKNOWN);
		hold(100);
		listener.onOrientationChanged(268);
		hold(300);
		listener.onOrientationChanged(265);
		assertEquals(Collections.emptyList(), Engine.calls("NativeOnOrientationChanged"));
		hold(300);
		listener.onOrientationChanged(262);
		assertEquals(Arrays.asList("NativeOnOrientationChanged[" + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE + "]"),
				Engine.calls("NativeOnOrientationChanged"));
	}

	@Test
	public void withoutContentTheOrientationIsAppliedDirectly() throws Exception {
		// With the App started this way, a held turn sets the requested orientation directly and
		// is never sent to the engine.
		App app = AppRun.start(null, false).get();
		app.orientationListener.onOrientationChanged(270);
		hold(600);
		app.orientationListener.onOrientationChanged(271);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
		assertTrue(Engine.calls("NativeOnOrientationChanged").isEmpty());
	}

	@Test
	public void aFrameTurnedAQuarterEitherWayIsMeasuredOnItsSide() {
		RotatableFrameLayout frame = new RotatableFrameLayout(RuntimeEnvironment.getApplication());
		// 90, -90 and -270 are all quarter turns, so a 200 by 100 exact measure must come out 100
		// wide and 200 high.
		for (float angle : new float[] { 90f, -90f, -270f }) {
			frame.setRotation(angle);
			frame.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			assertEquals("at " + angle, 100, frame.getMeasuredWidth());
			assertEquals("at " + angle, 200, frame.getMeasuredHeight());
		}
	}

	@Test
	public void aLockedRotationStopsTheListener() throws Exception {
		App app = AppRun.start().get();
		int listening = sensors.getListeners().size();
		// Turning auto-rotate off and notifying its settings URI makes App mark rotation as locked
		// and remove one sensor listener.
		Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
		app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
		AppRun.idle();
		assertTrue(app.rotationLocked);
		assertEquals(listening - 1, sensors.getListeners().size());
		// enable must not register again while rotation is locked. Turning auto-rotate back on
		// restores the original count.
		app.orientationListener.enable();
		assertEquals(listening - 1, sensors.getListeners().size());
		Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
		app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
		AppRun.idle();
		assertFalse(app.rotationLocked);
		assertEquals(listening, sensors.getListeners().size());
	}
}
