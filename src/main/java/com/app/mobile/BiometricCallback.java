package com.app.mobile;

/** Result of a user verification: 0 success, 1 cancelled, 2 error (with its message). */
public interface BiometricCallback {
    void onResult(int result, String error);
}
