package compat;

import android.app.Activity;
import android.content.Context;

/**
 * API 23 calls (permissions, notification manager, key protection, fingerprint, audio devices),
 * kept apart so older devices never resolve them.
 */
public final class Api23Compat {
	private Api23Compat() {
	}

	/**
	 * Each check returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app.
	 */
	public static int checkMediaImagesPermission(Context context) {
		return context.checkSelfPermission("android.permission.READ_MEDIA_IMAGES");
	}

	public static int checkMediaVideoPermission(Context context) {
		return context.checkSelfPermission("android.permission.READ_MEDIA_VIDEO");
	}

	public static int checkStoragePermission(Context context) {
		return context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
	}

	public static int checkUserSelectedPermission(Context context) {
		return context.checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
	}

	/** Asks for the photo and video permissions again; the answer comes back under 12361 (PendingMediaRequest). */
	public static void requestPermissions(Activity activity, String[] permissions) {
		activity.requestPermissions(permissions, 12361);
	}

	public static Object getNotificationManager(Context context) {
		return context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Key store protection (Biometrics). */
	public static android.security.keystore.KeyProtection.Builder newKeyProtectionBuilder() {
		// The key may only encrypt and decrypt; the key store refuses any other purpose.
		return new android.security.keystore.KeyProtection.Builder(
				android.security.keystore.KeyProperties.PURPOSE_ENCRYPT | android.security.keystore.KeyProperties.PURPOSE_DECRYPT);
	}

	public static void requireUserAuthentication(android.security.keystore.KeyProtection.Builder builder) {
		// After this, every use of the key needs the user to have authenticated.
		builder.setUserAuthenticationRequired(true);
	}

	/** The key stays usable for 30 s after the user confirmed the device credential. */
	public static void setAuthenticationValidity(android.security.keystore.KeyProtection.Builder builder) {
		builder.setUserAuthenticationValidityDurationSeconds(30);
	}

	public static android.hardware.fingerprint.FingerprintManager.CryptoObject newCryptoObject(javax.crypto.Cipher cipher) {
		// The cipher is tied to the fingerprint authentication and comes back in its result once
		// the user is recognised.
		return new android.hardware.fingerprint.FingerprintManager.CryptoObject(cipher);
	}

	public static void authenticate(android.hardware.fingerprint.FingerprintManager manager,
			android.hardware.fingerprint.FingerprintManager.CryptoObject crypto, android.os.CancellationSignal signal,
			android.hardware.fingerprint.FingerprintManager.AuthenticationCallback callback) {
		// Flags are 0, and a null handler leaves callback delivery on the manager's default
		// looper; cancelling goes through signal.
		manager.authenticate(crypto, signal, 0, callback, null);
	}

	/** Call audio: every input and output device. */
	public static android.media.AudioDeviceInfo[] getAudioDevices(android.media.AudioManager audioManager) {
		return audioManager.getDevices(android.media.AudioManager.GET_DEVICES_ALL);
	}

	public static int checkBluetoothPermission(Context context) {
		// BLUETOOTH_CONNECT covers connecting to paired Bluetooth devices, such as a call headset.
		return context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT");
	}
}
