package androidx.emoji2.text;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyProtection;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

/** API 28+ calls of Biometrics (biometric prompt, crypto object, key protection). */
public final class BiometricApi28 {
    /**
     * Static calls only; never instantiated.
     */
    private BiometricApi28() {
    }

    public static BiometricPrompt.Builder newPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    /** The availability probe's prompt is never shown, but build() needs a title. */
    public static BiometricPrompt.Builder setBlankTitle(BiometricPrompt.Builder builder) {
        return builder.setTitle(" ");
    }

    /**
     * Like the title, the negative button gets a single space as its label; the listener runs on
     * the given executor.
     */
    public static BiometricPrompt.Builder setBlankNegativeButton(BiometricPrompt.Builder builder, Executor executor,
            DialogInterface.OnClickListener listener) {
        return builder.setNegativeButton(" ", executor, listener);
    }

    /**
     * Wraps the cipher so that the prompt's authentication unlocks it for use.
     */
    public static BiometricPrompt.CryptoObject newCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    /** Protection 1: the key is usable only while the device is unlocked. */
    public static void requireUnlockedDevice(KeyProtection.Builder builder) {
        builder.setUnlockedDeviceRequired(true);
    }
}
