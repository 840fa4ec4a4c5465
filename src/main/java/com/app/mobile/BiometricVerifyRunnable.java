package com.app.mobile;

import android.os.Build;

/**
 * Runs the verification chosen by method: 0 shows the biometric prompt, 1 asks for the device
 * credential, and anything else reports "not supported".
 */
public final class BiometricVerifyRunnable implements Runnable {
    public final int method;
    public final String credential;
    public final BiometricCallback callback;
    public final long callbackId;

    public BiometricVerifyRunnable(int method, String credential,
                            BiometricCallback cb, long callbackId) {
        this.method = method;
        this.credential = credential;
        this.callback = cb;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        final int SDKInt = Build.VERSION.SDK_INT;
        final BiometricCallback cb = callback;
        final String cred = credential;
        final int m = method;
        // Method 0 below API level 23 (M) has no biometric prompt and goes to the not supported
        // branch.
        if (SDKInt >= Build.VERSION_CODES.M
                && m == 0) {
            Biometrics.showBiometricPrompt(null, cred, cb);
        } else if (m == 1) {
            Biometrics.confirmDeviceCredential(cred, cb);
        } else {
            // Only this branch passes callbackId; the other two branches report through cb.
            Biometrics.notifyVerificationFinished(
                    2,
                    Utils.NativeLoadString(
                            "IDS_VERIFICATION_METHOD_NOT_SUPPORTED"),
                    callbackId);
        }
    }
}
