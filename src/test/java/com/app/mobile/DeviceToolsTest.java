/*
 * Robolectric tests for the app's device tools: the proximity sensor with its wake lock, keeping
 * the screen on and clearing focus, the two flashlight controllers that DeviceToolsManager chooses
 * between, and Clipboard's typed set and get calls. Each test starts the app with AppRun and then
 * configures Robolectric shadows (sensor, camera, package feature, clipboard) before calling the
 * code under test. Calls the app makes into the engine are recorded in Engine.calls. Tests clear
 * that list first and filter it by name, so assertions count only calls made after the clear.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.EditText;

import engine.Engine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Proximity and screen, flashlight, clipboard. */
@RunWith(RobolectricTestRunner.class)
public class DeviceToolsTest {
	@Test
	public void proximityReachesTheEngineAndTheScreenFollows() throws Exception {
		App app = AppRun.start().get();
		// A proximity sensor with maximum range 5 must exist for the app to find it; the expected
		// calls show a reading of 0 reported as true and the maximum 5 as false.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5f);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(proximity);
		Engine.calls.clear();

		// Activating takes a wake lock that stays held until deactivation releases it.
		App.makeProximitySensorActive(true);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
		App.makeProximitySensorActive(false);
		// This reading arrives after deactivation, so no third engine call may appear: the
		// listener must be gone by then.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
		assertEquals(Arrays.asList("NativeOnProximityStateChanged[true]", "NativeOnProximityStateChanged[false]"),
				Engine.calls("NativeOnProximityStateChanged"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The FLAG_KEEP_SCREEN_ON bit of the window attributes is checked after each call, set and
		// then cleared.
		App.keepScreenOn(true);
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		App.keepScreenOn(false);
		assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The EditText has to be in the view tree before it can take focus; clearViewFocus returns
		// true and leaves it unfocused.
		EditText edit = new EditText(app);
		app.rootView.addView(edit);
		edit.requestFocus();
		assertTrue(App.clearViewFocus(edit));
		assertFalse(edit.hasFocus());
	}

	@Test
	public void theCamera2TorchTurnsOnAndOff() throws Exception {
		App app = AppRun.start().get();
		CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
		// Camera 0 reports hardware level 3 and an available flash, and with these characteristics
		// the manager is expected to choose Camera2TorchController.
		shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, 3);
		shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		shadowOf(cameras).addCamera("0", back);

		DeviceToolsManager tools = new DeviceToolsManager();
		assertTrue(tools.flashlightSupported());
		assertTrue(tools.getFlashlight() instanceof Camera2TorchController);
		tools.turnFlashlightOn(true);
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		// turnOffFlashlight is static, yet it must switch off the torch that was turned on through
		// the instance.
		DeviceToolsManager.turnOffFlashlight();
		assertFalse(shadowOf(cameras).getTorchMode("0"));
	}

	@Test
	public void withoutCamera2TheLegacyTorchIsUsed() throws Exception {
		App app = AppRun.start().get();
		DeviceToolsManager tools = new DeviceToolsManager();
		// With no camera and no flash feature, flashlight support is false and turning on must not
		// throw.
		assertFalse(tools.flashlightSupported());
		tools.turnFlashlightOn(true);

		// Once the flash feature and a legacy camera 0 exist, getFlashlight must return a
		// LegacyTorchController, or the cast fails.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		LegacyTorchController torch = (LegacyTorchController) tools.getFlashlight();
		tools.turnFlashlightOn(true);
		// The camera is kept in a local because turning off nulls the controller's field; the
		// local still allows checking that it was released.
		Camera camera = torch.camera;
		assertEquals("torch", camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		tools.turnFlashlightOn(false);
		assertNull(torch.camera);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void aLegacyCameraThatRejectsTheTorchSettingsIsFreedAndTheNextTryLightsIt() throws Exception {
		App app = AppRun.start().get();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		DeviceToolsManager tools = new DeviceToolsManager();
		LegacyTorchController torch = (LegacyTorchController) tools.getFlashlight();
		// With camera.rejects set in Engine.data, turning on must throw, and the controller must
		// not keep the camera it opened.
		Engine.data.put("camera.rejects", "infinity");
		assertThrows(RuntimeException.class, () -> tools.turnFlashlightOn(true));
		assertNull(torch.camera);

		// With the key removed, the same controller opens the camera and previews, so the failed
		// attempt left it reusable.
		Engine.data.remove("camera.rejects");
		tools.turnFlashlightOn(true);
		assertTrue(shadowOf(torch.camera).isPreviewing());
		tools.turnFlashlightOn(false);
	}

	@Test
	public void clipboardRoundTripsAndReportsChanges() throws Exception {
		App app = AppRun.start().get();
		Engine.calls.clear();
		// With the listener on, each of the five set calls below is expected to produce one
		// NativeOnClipboardChange, counted once the main looper has idled.
		Clipboard.setClipboardListener(true);
		Clipboard.setPlainText("plain", false);
		assertEquals("plain", Clipboard.getPlainText());
		// Plain text answers hasType(0) but not hasType(1); the latter turns true once the date is
		// set below.
		assertTrue(Clipboard.hasType(0));
		assertFalse(Clipboard.hasType(1));

		Clipboard.setHtmlText("<b>bold</b>", "bold", false);
		assertEquals("<b>bold</b>", Clipboard.getHtml());
		// Setting HTML also stores the plain-text alternative, which is what getPlainText returns.
		assertEquals("bold", Clipboard.getPlainText());
		assertTrue(Clipboard.hasType(5));

		Clipboard.setDate("20240131120000", "31.01.2024", false);
		assertEquals("20240131120000", Clipboard.getDate());
		assertEquals("31.01.2024", Clipboard.getPlainText());
		assertTrue(Clipboard.hasType(1));
		// The clip now holds a date, so no numeric value can be read from it.
		assertNull(Clipboard.getNumeric());

		// A true last argument marks the clip sensitive, which shows as EXTRA_IS_SENSITIVE in the
		// clip description's extras.
		Clipboard.setNumeric("42.5", "42,5", true);
		assertEquals("42.5", Clipboard.getNumeric());
		ClipboardManager manager = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(manager.getPrimaryClipDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));

		Clipboard.setRTF("{\\rtf1 x}", false);
		assertEquals("{\\rtf1 x}", Clipboard.getRTF());
		AppRun.idle();
		assertEquals(5, Engine.calls("NativeOnClipboardChange").size());

		// With the listener off, the clip set directly below must not add a sixth change call.
		Clipboard.setClipboardListener(false);
		// A uri-list clip with a Uri item and a text item; getFiles joins both in item order with
		// a semicolon.
		ClipData files = new ClipData("files", new String[] {ClipDescription.MIMETYPE_TEXT_URILIST},
				new ClipData.Item(Uri.parse("file:///a.txt")));
		files.addItem(new ClipData.Item("file:///b.txt"));
		manager.setPrimaryClip(files);
		assertEquals("file:///a.txt;file:///b.txt", Clipboard.getFiles());
		assertTrue(Clipboard.hasType(4));
		assertFalse(Clipboard.hasType(3));
		AppRun.idle();
		assertEquals(5, Engine.calls("NativeOnClipboardChange").size());
	}
}
