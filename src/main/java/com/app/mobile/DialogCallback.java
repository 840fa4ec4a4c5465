/*
 * Turns FingerprintManager authentication events into messages for the dialog's
 * FingerprintHandler, so every UI change runs on that handler's thread. Help text and unrecognised
 * fingers post what 1, hard errors post what 2 carrying the code and text, and success posts what
 * 3 with result 0.
 */
package com.app.mobile;

import android.hardware.fingerprint.FingerprintManager;

public final class DialogCallback extends FingerprintManager.AuthenticationCallback {

	public final CredentialDialogFragment dialog;

	@Override
	public final void onAuthenticationError(int errorCode, CharSequence errString) {
		super.onAuthenticationError(errorCode, errString);
		// A system or user cancel closes the dialog at once and reports result 1 with no text,
		// skipping the two-second error display.
		if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED && errorCode != FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
			dialog.handler.obtainMessage(2, errorCode, 0, errString).sendToTarget();
		} else {
			dialog.dismiss();
			dialog.listener.onResult(1, null);
		}
	}

	@Override
	public final void onAuthenticationFailed() {
		super.onAuthenticationFailed();
		dialog.handler.obtainMessage(1, Utils.NativeLoadString("IDS_FINGERPRINT_NOT_RECOGNIZED")).sendToTarget();
	}

	@Override
	public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		super.onAuthenticationHelp(helpMsgId, helpString);
		dialog.handler.obtainMessage(1, helpString).sendToTarget();
	}

	@Override
	public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		super.onAuthenticationSucceeded(result);
		dialog.handler.obtainMessage(3, 0, 0).sendToTarget();
	}

	public DialogCallback(CredentialDialogFragment dialogFragment) {
		dialog = dialogFragment;
	}

}
