/*
 * Drives the Biometrics bridge through put, get, delete and verification requests and checks the
 * completion calls that Engine records for each one. Every completion carries a status, a message
 * and the request number passed in; the tests show 0 for success, 1 for a user cancel and 2 with a
 * message for a failure. Prompt outcomes come from ShadowBiometricPrompt. Credential confirmation
 * comes from activity results fed back by hand. AppRun.idle runs between steps so that work posted
 * to the main thread reaches Engine before the asserts read it.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import devices.AndroidKeyStoreStandIn;
import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** User verification and secure storage (Biometrics) with the key store stand-in and Robolectric's prompt. */
@RunWith(RobolectricTestRunner.class)
public class BiometricsTest {
	@Before
	public void setUp() throws Exception {
		// App.sActivity is only read after AppRun.start has launched the activity, so this call
		// must come first.
		AppRun.start();
		AndroidKeyStoreStandIn.install();
		// callbackRef is static and outlives a test, so it is reset before each one.
		Biometrics.callbackRef = null;
		// A granted permission and a secure keyguard and device make both biometric and credential
		// protection available; failedCredentialPromptIsAnsweredOnce turns device security off
		// again to reach the failure path.
		shadowOf(App.sActivity.getApplication()).grantPermissions("android.permission.USE_BIOMETRIC");
		shadowOf(App.sActivity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		shadowOf(App.sActivity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
	}

	/**
	 * Reads the raw value saved under the alias in the activity's private preferences, or null if
	 * nothing was saved; the tests check it for plaintext and for its protection prefix.
	 */
	private static String stored(String alias) {
		return App.sActivity.getPreferences(Context.MODE_PRIVATE).getString(alias, null);
	}

	@Test
	public void putGetDeleteRoundTrip() {
		// With protection 0, 0 the completion is already recorded when the call returns, so no
		// idle is needed before the assert.
		Biometrics.beginPutData("pin", "1234", 0, 0, 11);
		assertEquals("[putDataComplete[0, null, 11]]", Engine.calls("putDataComplete").toString());
		assertTrue(Biometrics.containsKey("pin"));
		// The stored value must not contain the plaintext.
		assertFalse(stored("pin").contains("1234"));
		Biometrics.beginGetData("pin", "Title", 12);
		// A get completes through posted work, so the looper runs before its completion is
		// checked.
		AppRun.idle();
		assertEquals("[getDataComplete[0, null, 1234, 12]]", Engine.calls("getDataComplete").toString());
		Biometrics.beginDeleteData("pin", 13);
		assertEquals("[deleteDataComplete[0, null, 13]]", Engine.calls("deleteDataComplete").toString());
		assertFalse(Biometrics.containsKey("pin"));
		// Clearing the recorded calls lets the next assert see only the two lookups of the deleted
		// alias, in call order.
		Engine.calls.clear();
		Biometrics.beginGetData("pin", "Title", 14);
		Biometrics.beginDeleteData("pin", 15);
		assertEquals("[getDataComplete[2, IDS_SECURE_STORAGE_DATA_NOT_FOUND, null, 14], "
				+ "deleteDataComplete[2, IDS_SECURE_STORAGE_DATA_NOT_FOUND, 15]]", Engine.calls.toString());
	}

	@Test
	public void biometricProtectionAsksThePrompt() {
		assertTrue(Biometrics.isProtectionMethodSupported(2, 0));
		// Protection 2, 0 is saved with the prefix "2,".
		Biometrics.beginPutData("bio", "secret", 2, 0, 21);
		assertTrue(stored("bio").startsWith("2,"));
		Biometrics.beginGetData("bio", "Confirm", 22);
		AppRun.idle();
		// The prompt is still open, so nothing has completed yet.
		assertTrue(Engine.calls("getDataComplete").isEmpty());
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		AppRun.idle();
		Biometrics.beginGetData("bio", "Confirm", 23);
		AppRun.idle();
		// A lockout error is reported as status 2 with the prompt's own message, and a user cancel
		// as status 1 with no message.
		ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Locked out");
		AppRun.idle();
		Biometrics.beginGetData("bio", "Confirm", 24);
		AppRun.idle();
		ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel");
		AppRun.idle();
		assertEquals("[getDataComplete[0, null, secret, 22], getDataComplete[2, Locked out, null, 23], "
				+ "getDataComplete[1, null, null, 24]]", Engine.calls("getDataComplete").toString());
	}

	@Test
	public void credentialProtectionAndVerificationRouting() {
		ShadowActivity activity = shadowOf(App.sActivity);
		// Protection 2, 1 is saved with the prefix "3,", and protection 1, 0 with "1,".
		Biometrics.beginPutData("cred", "pass", 2, 1, 31);
		assertTrue(stored("cred").startsWith("3,"));
		Biometrics.beginPutData("unlocked", "x", 1, 0, 32);
		assertTrue(stored("unlocked").startsWith("1,"));
		Biometrics.beginGetData("cred", "Confirm", 33);
		AppRun.idle();
		// A credential-protected read starts a confirmation screen for result with request code
		// 6000. Feeding back RESULT_OK completes the read with the data before receiveResult
		// returns.
		ShadowActivity.IntentForResult confirm = activity.getNextStartedActivityForResult();
		assertEquals(6000, confirm.requestCode);
		activity.receiveResult(confirm.intent, Activity.RESULT_OK, null);
		assertEquals("[getDataComplete[0, null, pass, 33]]", Engine.calls("getDataComplete").toString());

		// Method 1 goes through the confirmation screen, and a cancel there becomes status 1.
		// Method 0 goes through the biometric prompt. Method 7 is refused with status 2 and the
		// not-supported message.
		Biometrics.beginVerification(1, "Who?", 34);
		AppRun.idle();
		confirm = activity.getNextStartedActivityForResult();
		activity.receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
		Biometrics.beginVerification(0, "Who?", 35);
		AppRun.idle();
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		AppRun.idle();
		Biometrics.beginVerification(7, "Who?", 36);
		AppRun.idle();
		assertEquals("[verificationFinished[1, null, 34], verificationFinished[0, null, 35], "
				+ "verificationFinished[2, IDS_VERIFICATION_METHOD_NOT_SUPPORTED, 36]]",
				Engine.calls("verificationFinished").toString());
	}

	@Test
	public void failedCredentialPromptIsAnsweredOnce() {
		// without a secure lock screen there is no confirmation screen to start
		shadowOf(App.sActivity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
		Biometrics.beginVerification(1, "Who?", 41);
		AppRun.idle();
		shadowOf(App.sActivity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
		// Request 42 starts a confirmation screen that never gets an answer, so the single
		// status-2 call must come from request 41, which is answered exactly once.
		Biometrics.beginVerification(1, "Who?", 42);
		AppRun.idle();
		assertEquals(1, Engine.calls("verificationFinished").size());
		assertTrue(Engine.calls("verificationFinished").get(0).startsWith("verificationFinished[2, "));
	}
}
