/*
 * Runs one verification request by the requested method: 0 shows the biometric prompt, 1 asks for
 * the device credential, and any other value reports result code 2 with a not-supported message.
 */
package com.app.mobile;

import android.os.Build;

public final class BiometricVerifyRunnable implements Runnable {
    public final int method;
    public final String description;
    public final BiometricCallback callback;
    public final long callbackId;

    public BiometricVerifyRunnable(int method, String description,
                            BiometricCallback cb, long callbackId) {
        this.method = method;
        this.description = description;
        this.callback = cb;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        // Method 0 on a release before Android M fails this test and, not being 1, falls to the
        // not-supported branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && method == 0) {
            Biometrics.showBiometricPrompt(null, description, callback);
        } else if (method == 1) {
            Biometrics.confirmDeviceCredential(description, callback);
        } else {
            // Only this branch passes callbackId; the other two branches report through callback.
            Biometrics.notifyVerificationFinished(
                    2,
                    Utils.NativeLoadString(
                            "IDS_VERIFICATION_METHOD_NOT_SUPPORTED"),
                    callbackId);
        }
    }
}
