package tasks;

import com.app.mobile.BiometricCallback;
import com.app.mobile.Biometrics;

import javax.crypto.Cipher;

/**
 * Asks, on the UI thread, for the verification a stored value needs (its stored method): 2 the
 * biometric prompt with the decrypt cipher, 3 the device credential (the callback then builds the
 * cipher), 0 and 1 none.
 */
public final class GetDataRunnable implements Runnable {
    public final int method;
    public final Cipher cipher;
    public final String title;
    public final BiometricCallback callback;

    public GetDataRunnable(int method, Cipher cipher, String title, BiometricCallback callback) {
        this.method = method;
        this.cipher = cipher;
        this.title = title;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The cipher is used only for method 2. Any method other than 2 or 3, not just 0 and 1,
        // reports result 0 with no cipher at once.
        if (method == 2)
            Biometrics.showBiometricPrompt(cipher, title, callback);
        else if (method == 3)
            Biometrics.confirmDeviceCredential(title, callback);
        else
            callback.onResult(0, null);
    }
}
