/*
 * Forwards a biometric result and error text, together with the handle given at construction, to
 * Biometrics.notifyVerificationFinished.
 */
package com.app.mobile;

public final class BiometricListener implements BiometricCallback {
    public final long handle;

    public BiometricListener(long handle) {
        this.handle = handle;
    }

    @Override // com.app.mobile.BiometricCallback
    public void onResult(int result, String error) {
        Biometrics.notifyVerificationFinished(result, error, this.handle);
    }
}
