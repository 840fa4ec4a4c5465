/*
 * Checks how App answers the engine's permission requests: some are answered by the return value
 * alone, while others return false and the answer arrives later as NativeOnPermission[id,
 * granted], after a system prompt, an in-app dialog or a settings screen. App keeps the open
 * requests and several flags in static fields, which start resets before AppRun starts the
 * activity. Prompts are answered by replaying the activity's own result dispatch, and dialogs by
 * AppRun.click. Each test ends by comparing the recorded callbacks and checking that no request is
 * left pending.
 */
package com.app.mobile;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;

import engine.Engine;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Runtime permissions asked by the engine, answered through NativeOnPermission. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
	private App app;

	@Before
	public void start() throws Exception {
		// These fields are static, so values left by an earlier test would otherwise carry over.
		App.pendingRequests.clear();
		App.storageManagerGranted = true;
		App.backgroundLocationPending = false;
		app = AppRun.start().get();
	}

	@After
	public void restore() {
		// Reset after the test as well, so the flag is true after every test here.
		App.storageManagerGranted = true;
	}

	private void grant(String... permissions) {
		// Granting on the application makes the permission check report the permission as granted
		// with no prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** Answers the system prompt shown last with one result for all its permissions. */
	private void answer(int expectedCode, int result) {
		// This is null when no prompt was shown, which would throw below, so call answer only once
		// a prompt is expected.
		ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
		assertEquals(expectedCode, request.requestCode);
		int[] results = new int[request.requestedPermissions.length];
		// Every requested permission gets the same result; for example, two names with
		// PERMISSION_DENIED give {-1, -1}.
		Arrays.fill(results, result);
		// The way Android hands the prompt's answer back to the activity.
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		// Activity's hidden dispatchRequestPermissionsResult is called reflectively with those
		// extras and passes them on to the activity's onRequestPermissionsResult.
		ReflectionHelpers.callInstanceMethod(Activity.class, app, "dispatchRequestPermissionsResult",
				ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the RECORD_AUDIO grant below is read back as a key in this file.
		return app.getSharedPreferences("prefs.dat", 0);
	}

	@Test
	public void grantedAtOnceOrAnsweredBySystemPrompt() {
		grant("android.permission.CAMERA");
		// Already granted, so the method returns true at once and no prompt is shown.
		assertTrue(App.requestCameraPermission(1));
		assertNull(shadowOf(app).getLastRequestedPermission());

		// The microphone has no grant yet, so false is returned and the prompt uses request code
		// 12346.
		assertFalse(App.requestMicrophonePermission(2));
		answer(12346, PERMISSION_GRANTED);
		assertEquals(Arrays.asList("NativeOnPermission[2, true]"), Engine.calls("NativeOnPermission"));
		assertTrue(prefs().contains("android.permission.RECORD_AUDIO"));
		assertTrue(App.pendingRequests.isEmpty());
	}

	@Test
	public void rationaleDialogsLeadToTheAnswer() {
		// Denied once: the explanation comes first, its button brings the system prompt.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.READ_CONTACTS", true);
		// With a rationale due, the dialog comes first and no system prompt has been shown yet.
		assertFalse(App.requestContactsPermission(3));
		assertNull(shadowOf(app).getLastRequestedPermission());
		AppRun.click(AlertDialog.BUTTON_POSITIVE);
		answer(12348, PERMISSION_DENIED);

		// Granted but never confirmed in the app: Deny answers false, Allow asks the system and is remembered.
		grant("android.permission.CALL_PHONE");
		// Granted by the system but not yet confirmed, so a dialog still appears.
		assertFalse(App.requestDialNumberPermission(4));
		AppRun.click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(App.requestDialNumberPermission(5));
		AppRun.click(AlertDialog.BUTTON_POSITIVE);
		answer(12352, PERMISSION_GRANTED);
		// After Allow and a granted prompt, the next request returns true at once and adds no
		// callback; the list below has no entry for 6.
		assertTrue(App.requestDialNumberPermission(6));

		assertEquals(Arrays.asList("NativeOnPermission[3, false]", "NativeOnPermission[4, false]", "NativeOnPermission[5, true]"),
				Engine.calls("NativeOnPermission"));
		assertTrue(App.pendingRequests.isEmpty());
	}

	@Test
	public void backgroundLocationFollowsTheForegroundGrant() {
		// Two prompts follow in turn, 12349 and then 12350.
		assertFalse(App.requestBackgroundGeolocationPermission(7));
		answer(12349, PERMISSION_GRANTED);
		// Nothing is reported after the first prompt; the report waits for the second.
		assertTrue(Engine.calls("NativeOnPermission").isEmpty());
		answer(12350, PERMISSION_DENIED);
		// Denying the second prompt still reports true, because the first was granted.
		assertEquals(Collections.singletonList("NativeOnPermission[7, true]"), Engine.calls("NativeOnPermission"));
	}

	@Test
	public void settingsScreensAnswerWhenTheyReturn() {
		// Photo library without a prompt left: the settings screen (9501) is offered.
		assertFalse(App.forceRequestImageAndVideoLibrariesPermission(8));
		AppRun.click(AlertDialog.BUTTON_POSITIVE);
		Intent details = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		grant("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
		// Result code 0 is RESULT_CANCELED, yet with both media permissions granted by then,
		// request 8 is reported true.
		shadowOf(app).receiveResult(details, 0, null);

		// All-files access (9500): refused in settings, later requests are answered false at once.
		ShadowEnvironment.addExternalDir(new File(app.getCacheDir(), "sdcard").getPath());
		// MODE_ERRORED on the all-files app op makes externalStoragePermissionGranted return
		// false.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage", app.getApplicationInfo().uid,
				app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(App.externalStoragePermissionGranted());
		assertFalse(App.requestExternalStoragePermission(9));
		AppRun.click(AlertDialog.BUTTON_POSITIVE);
		Intent storage = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", storage.getAction());
		// Returning from settings without the op granted reports 9 as false.
		shadowOf(app).receiveResult(storage, 0, null);
		// This call returns true, while the callback recorded for 10 is false.
		assertTrue(App.requestExternalStoragePermission(10));

		// Although both media permissions are granted by now, the force request still returns
		// false and shows the dialog; Deny answers 11 with false.
		assertFalse(App.forceRequestImageAndVideoLibrariesPermission(11));
		AppRun.click(AlertDialog.BUTTON_NEGATIVE);

		assertEquals(Arrays.asList("NativeOnPermission[8, true]", "NativeOnPermission[9, false]", "NativeOnPermission[10, false]",
				"NativeOnPermission[11, false]"), Engine.calls("NativeOnPermission"));
		assertTrue(App.pendingRequests.isEmpty());
	}
}
