/*
 * Adapts BiometricPrompt results for two kinds of caller. Mode 0 stores the error code and message
 * into a two-slot Object array target and ignores success. Any other mode reports to a
 * BiometricCallback with result 0 for success, 1 for cancel, and 2 with the message for other
 * errors.
 */
package com.app.mobile;

import android.hardware.biometrics.BiometricPrompt;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
	public final int mode;
	public final Object target;

	public BiometricAuthCallback(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
		switch (mode) {
			case 0:
				Object[] t = (Object[])target;
				t[0] = errorCode;
				t[1] = errString;
				break;
			default:
				BiometricCallback callback = (BiometricCallback)target;
				// System cancel and user cancel both become code 1 with no message, so the
				// callback cannot tell them apart.
				if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
					callback.onResult(1, null);
				} else callback.onResult(2, errString == null ? null : errString.toString());
		}
	}

	@Override
	public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
		switch (mode) {
			case 0:
				break;
			default:
				((BiometricCallback)target).onResult(0, null);
		}
	}
}
