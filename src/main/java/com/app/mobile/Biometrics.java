/*
 * Connects native code to Android secure storage and user verification, and reports each outcome
 * to a native callback identified by cbAddr, with 0 for success and 2 for failure. Writing
 * encrypts the value with AES/CBC under a fresh 256-bit key, keeps that key in AndroidKeyStore
 * under the caller's alias, and stores "method,base64(iv+ciphertext)" under the same alias in the
 * activity's private SharedPreferences. Reading parses that record, builds a decrypting cipher
 * where the method allows, and hands off to a GetDataRunnable on the UI thread; finishDecrypt
 * later completes the cipher and reports the plaintext. The support checks probe fingerprint
 * enrolment, BiometricPrompt and the secure keyguard. Prompts use BiometricPrompt on API 28+, a
 * fingerprint dialog fragment on API 23–27, or the system confirm-credential screen.
 */
package com.app.mobile;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.PowerManager;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.widget.TextView;

import androidx.emoji2.text.BiometricApi28;

import compat.Api23Compat;

import tasks.GetDataRunnable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Biometrics {

    /**
     * Public wrapper around the private native method, so other classes can report a verification
     * result for a given cbAddr.
     */
    public static void notifyVerificationFinished(int result, String error, long cbAddr) {
        verificationFinished(result, error, cbAddr);
    }

    private static native void verificationFinished(int result, String error, long cbAddr);

    /**
     * Fails at once with result 2 when no verification method is available. Otherwise the prompt
     * must be shown from the UI thread, so the work is posted there with a BiometricListener bound
     * to cbAddr, and the result arrives later, asynchronously.
     */
    public static void beginVerification(int method, String description, long cbAddr) {
        if (!isVerificationMethodSupported(method)) {
            verificationFinished(2,
                    Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"), cbAddr);
            return;
        }
        BiometricListener callback = new BiometricListener(cbAddr);
        App.sActivity.runOnUiThread(
                new BiometricVerifyRunnable(method, description, callback, cbAddr));
    }

    /**
     * Runs synchronously on the calling thread. An existing record under the same alias is
     * overwritten, and its keystore key is replaced by encryptToStorage.
     */
    public static void beginPutData(String alias, String value, int protMethod, int verType, long cbAddr) {
        if (!isProtectionMethodSupported(protMethod, verType)) {
            putDataComplete(2,
                    Utils.NativeLoadString("IDS_PROTECTION_METHOD_NOT_SUPPORTED"), cbAddr);
            return;
        }

        try {
            SharedPreferences pref = App.sActivity.getPreferences(Context.MODE_PRIVATE);
            // Encryption runs before the editor is opened, so any keystore or cipher exception
            // reaches the catch before anything is written to preferences.
            String valueToPut = encryptToStorage(protMethod, verType, alias, value);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(alias, valueToPut);
            // commit() is synchronous, so success is only reported after the value is on disk; a
            // failed write is reported as result 2.
            putDataComplete(editor.commit() ? 0 : 2, null, cbAddr);
        } catch (Exception e) {
            putDataComplete(2, e.getLocalizedMessage(), cbAddr);
        }
    }

    private static native void putDataComplete(int result, String error, long cbAddr);

    private static native void getDataComplete(int result, String error, String value, long cbAddr);

    /**
     * Checks only the preferences record; the keystore entry under the same alias is not
     * consulted.
     */
    public static boolean containsKey(String alias) {
        SharedPreferences pref = App.sActivity.getPreferences(Context.MODE_PRIVATE);
        return pref.contains(alias);
    }

    private static native void deleteDataComplete(int result, String error, long cbAddr);

    /**
     * Protection 0 and 1 are always accepted. Protection 2 first needs a usable verification
     * method; verifyType 1 is then accepted at once. Any other verifyType needs API 23+ and a
     * successful trial import of a key that requires user authentication. Every other protect
     * value, and protection 2 below API 23, gives false.
     */
    public static boolean isProtectionMethodSupported(int protect, int verifyType) {
        if (protect == 0) {
            return true;
        } else if (protect == 1) {
            return true;
        } else if (protect == 2) {
            if (!isVerificationMethodSupported(verifyType))
                return false;

            if (verifyType == 1)
                return true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);

                    KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
                    keyGen.init(256);
                    SecretKey key = keyGen.generateKey();

                    // Same builder settings that encryptToStorage uses for method 2, so the probe
                    // tests the exact import a later write will attempt.
                    KeyProtection.Builder builder = Api23Compat.newKeyProtectionBuilder()
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
                    Api23Compat.requireUserAuthentication(builder);
                    KeyProtection keyProt = builder.build();

                    // temporary alias used only for this probe
                    final String samplealias = "CB290078-8E1B-4773-88DF-4C5B8D88759D";
                    // Clears any entry left over under the probe alias so that setEntry starts
                    // from an empty slot; the entry is deleted again right after the import.
                    if (keyStore.containsAlias(samplealias))
                        keyStore.deleteEntry(samplealias);
                    keyStore.setEntry(samplealias, new KeyStore.SecretKeyEntry(key), keyProt);
                    keyStore.deleteEntry(samplealias);
                    return true;
                } catch (Exception e) {
                    // Any exception from the keystore or the key import counts as unsupported.
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Returns true for any method when a fingerprint is enrolled or the BiometricPrompt probe
     * succeeds. Without either, only method 1 falls back to whether the keyguard is secure; a null
     * KeyguardManager, or any other method, gives false.
     */
    public static boolean isVerificationMethodSupported(int method) {
        if (hasEnrolledFingerprint() || canAuthenticateBiometric()) {
            return true;
        } else if (method == 1) {
            KeyguardManager kgMgr = (KeyguardManager) App.sActivity.getSystemService(Context.KEYGUARD_SERVICE);
            if (kgMgr != null)
                return kgMgr.isKeyguardSecure();
        }

        return false;
    }

    /**
     * True only on API 23+ with USE_FINGERPRINT granted, fingerprint hardware present and at least
     * one fingerprint enrolled; the null and SDK checks come first and short-circuit the others.
     */
    public static boolean hasEnrolledFingerprint() {
        FingerprintManager fp = null;
        final int self_permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.PERMISSION_GRANTED : -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fp = (FingerprintManager) App.sActivity.getSystemService(Context.FINGERPRINT_SERVICE);
        }

        return fp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && App.sActivity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == self_permission
                && fp.isHardwareDetected() && fp.hasEnrolledFingerprints();
    }

    /**
     * Always false below API 28 or without USE_BIOMETRIC. It probes by calling authenticate with a
     * blank prompt and a signal that is already cancelled, so nothing is meant to be shown to the
     * user.
     */
    public static boolean canAuthenticateBiometric() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean hasPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermission = App.sActivity.checkSelfPermission(Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED;
            }

            if (!hasPermission) {
                return false;
            }

            App activity = App.sActivity;
            CancellationSignal signal = new CancellationSignal();
            Integer result = 0;
            // tmp is the state shared with the callback built in mode 0. The probe succeeds only
            // when tmp[0] still equals 0 once authenticate returns.
            Object tmp[] = { result, null };

            PromptExecutor executor = new PromptExecutor();
            BiometricPrompt prompt = BiometricApi28.setBlankNegativeButton(
                    BiometricApi28.setBlankTitle(
                            BiometricApi28.newPromptBuilder(activity)
                    ),

                    executor,

                    new PromptButtonListener()
            ).build();

            BiometricAuthCallback authCallback = new BiometricAuthCallback(0, tmp);
            // authenticate with an already cancelled signal to probe availability
            signal.cancel();

            try {
                prompt.authenticate(signal, executor, authCallback);
                return result.equals(tmp[0]);
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Used as the title of the prompts and of the credential screen. An empty string is returned
     * when the lookup fails.
     */
    public static String getAppLabel() {
        try {
            PackageManager packageManager = App.sActivity.getPackageManager();
            String packageName = App.sActivity.getPackageName();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(info).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lets other classes finish a read with a result code and an error but no value.
     */
    public static void reportDataComplete(int result, String error, long cbAddr) {
        getDataComplete(result, error, null, cbAddr);
    }

    /**
     * A missing alias reads as "", which splits to [""]. parseInt("") then throws, so a missing
     * record is reported as data not found, the same as a malformed one.
     */
    public static void beginGetData(String alias, String title, long cbAddr) {
        SharedPreferences pref = App.sActivity.getPreferences(Context.MODE_PRIVATE);
        String retrieved = pref.getString(alias, "");
        String[] parts = retrieved.split(",");
        int protectionMethod;
        byte encryptedIV[];
        String key;

        try {
            protectionMethod = Integer.parseInt(parts[0]);
            encryptedIV = android.util.Base64.decode(parts[1], android.util.Base64.DEFAULT);
        } catch (Exception pe) {
            key = "IDS_SECURE_STORAGE_DATA_NOT_FOUND";
            getDataComplete(2, Utils.NativeLoadString(key),
                    null, cbAddr);
            return;
        }

        // Method 1 records are refused below API 28 while the screen is not interactive, and this
        // is reported as the screen being locked.
        if (protectionMethod == 1
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            PowerManager pm = (PowerManager) App.sActivity.getSystemService(Context.POWER_SERVICE);
            if (!pm.isInteractive()) {
                getDataComplete(2,
                        Utils.NativeLoadString("IDS_VERIFICATION_SCREEN_LOCKED"), null, cbAddr);
                return;
            }
        }

        // Method 2 records are not read below API 23 and are reported as data not found.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && protectionMethod == 2) {
            key = "IDS_SECURE_STORAGE_DATA_NOT_FOUND";
            getDataComplete(2, Utils.NativeLoadString(key),
                    null, cbAddr);
            return;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // the first 16 bytes are the IV, the rest is the ciphertext
            byte iv[] = new byte[16];
            // Example: a 48-byte decoded value gives a 16-byte IV and 32 bytes of ciphertext. A
            // value shorter than 16 bytes makes arraycopy throw, and the catch below reports it.
            System.arraycopy(encryptedIV, 0, iv, 0, 16);
            byte ivp[] = new byte[encryptedIV.length - 16];
            System.arraycopy(encryptedIV, 16, ivp, 0, encryptedIV.length - 16);
            Cipher cipher = null;

            // For method 3 the cipher stays null here. The callback receives the keystore, alias,
            // IV and ciphertext alongside the null cipher.
            if (protectionMethod != 3) {
                // Loads the key that encryptToStorage stored under the same alias as the
                // preferences record.
                SecretKey secretKey = (SecretKey) keyStore.getKey(alias, null);
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            }

            CipherResultCallback callback = new CipherResultCallback(cbAddr,
                    cipher, keyStore, alias, iv, ivp);

            // The verification UI must run on the main thread. The outcome is reported later
            // through the callback, not by this method.
            App.sActivity.runOnUiThread(new GetDataRunnable(protectionMethod,
                    cipher, title, callback));
        } catch (Exception e) {
            getDataComplete(2, e.getLocalizedMessage(), null, cbAddr);
            return;
        }
    }

    /**
     * Deletes the keystore key first and then the preferences record. The result of commit is not
     * checked. A missing record gives result 2 with data not found, and any keystore exception
     * gives result 2 with its message.
     */
    public static void beginDeleteData(String alias, long cbAddr) {
        SharedPreferences pref = App.sActivity.getPreferences(Context.MODE_PRIVATE);
        String error = null;

        if (pref.contains(alias)) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                if (keyStore.containsAlias(alias))
                    keyStore.deleteEntry(alias);

                SharedPreferences.Editor editor = pref.edit();
                editor.remove(alias);
                editor.commit();
                deleteDataComplete(0, null, cbAddr);
                return;
            } catch (Exception e) {
                error = e.getLocalizedMessage();
            }
        } else {
            error = Utils.NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND");
        }

        deleteDataComplete(2, error, cbAddr);
    }

    /**
     * Reads the system secure setting "biometrics_prompt_type" and maps -1 to 0, 1 to 1, 2 to 2,
     * and any other value to 3. When reading the setting throws, an enrolled fingerprint gives 1,
     * a working BiometricPrompt gives 2, and otherwise 0.
     */
    public static int getCurrentBiometricVerificationMethod() {
        int fpChoice;
        try {
            fpChoice = Settings.Secure.getInt(App.sActivity.getContentResolver(),
                    "biometrics_prompt_type");
        } catch (Exception e) {
            if (hasEnrolledFingerprint()) {
                return 1;
            } else if (canAuthenticateBiometric()) {
                return 2;
            }

            return 0;
        }

        if (fpChoice == -1) {
            return 0;
        } else if (fpChoice == 1) {
            return 1;
        } else if (fpChoice == 2) {
            return 2;
        }

        return 3;
    }

    /**
     * Holds the callback that is waiting for the confirm-device-credential activity result.
     * confirmDeviceCredential keeps at most one pending callback here.
     */
    public static BiometricCallback callbackRef;

    /**
     * Maps the request to the stored method code: protection 1 gives 1, protection 2 with
     * verification 1 gives 3, protection 2 otherwise gives 2, and anything else gives 0. For
     * example, protection 2 with verification 1 gives method 3, whose key needs user
     * authentication and an authentication validity period.
     */
    public static String encryptToStorage(int protectionMethod, int verificationalgo,
                                          String alias, String data)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] dataBytes = data.getBytes("UTF-8");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        StringBuffer valueBuf = new StringBuffer();
        int method = 0;

        if (protectionMethod == 1)
            method = 1;
        else if (protectionMethod == 2) {
            if (verificationalgo == 1)
                method = 3;
            else
                method = 2;
        }

        KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
        keyGen.init(256);
        SecretKey key = keyGen.generateKey();
        KeyProtection.Builder builder = null;
        KeyProtection keyProt = null;

        // Below API 23 keyProt stays null, so the key is stored with no protection parameters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = Api23Compat.newKeyProtectionBuilder()
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            if (method == 2) {
                Api23Compat.requireUserAuthentication(builder);
            } else if (method == 3) {
                Api23Compat.requireUserAuthentication(builder);
                Api23Compat.setAuthenticationValidity(builder);
            } else if (method == 1) {
                // && binds tighter than ||, so the unlocked-device requirement applies only on API
                // 28–30 and on API 35+. On API 31–34 a method 1 key has no such restriction.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)) {
                    BiometricApi28.requireUnlockedDevice(builder);
                }
            }

            keyProt = builder.build();
        }

        // Replacing the key means any earlier record under this alias can no longer be decrypted;
        // the caller then overwrites that record.
        if (keyStore.containsAlias(alias))
            keyStore.deleteEntry(alias);
        keyStore.setEntry(alias,
                new KeyStore.SecretKeyEntry(key), keyProt);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // No IV is supplied, so the cipher generates one, and getIV reads it back to be stored in
        // front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] iv = cipher.getIV();
        outStream.write(iv);
        byte[] encBytes = cipher.doFinal(dataBytes);
        outStream.write(encBytes);
        if (valueBuf.length() > 0) {
            valueBuf.append(',');
        }

        // stored as "<method>,<base64 of iv followed by ciphertext>"
        valueBuf.append(method);
        valueBuf.append(',');
        // Example: a 5-byte UTF-8 value pads to one 16-byte block, so 32 bytes are encoded. Base64
        // output contains no commas, so the split in beginGetData yields exactly two parts.
        // NO_WRAP keeps the record on one line.
        valueBuf.append(android.util.Base64.encodeToString(
                outStream.toByteArray(), android.util.Base64.NO_WRAP));
        return valueBuf.toString();
    }

    /**
     * Expects a cipher already initialised for decryption and, where its key requires it,
     * authorised. A padding or block-size failure is thrown to the caller rather than reported
     * here.
     */
    public static void finishDecrypt(Cipher cipher, byte[] data, long cbAddr)
            throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        byte[] finalData = cipher.doFinal(data);
        String finalText = new String(finalData, "UTF-8");
        getDataComplete(0, null, finalText, cbAddr);
    }

    /**
     * Only one credential confirmation is pending at a time: an earlier callback is sent result 1
     * before it is replaced. The screen is started with request code 6000, and callbackRef keeps
     * the callback for whatever handles that result.
     */
    public static void confirmDeviceCredential(String jTitle, BiometricCallback callback) {
        String msg;

        try {
            KeyguardManager kgm = (KeyguardManager) App.sActivity.getSystemService(Context.KEYGUARD_SERVICE);
            if (kgm != null) {
                BiometricCallback previous = callbackRef;

                callbackRef = callback;
                if (previous != null)
                    previous.onResult(1, null);

                Intent intent = kgm.createConfirmDeviceCredentialIntent(getAppLabel(), jTitle);
                App.sActivity.startActivityForResult(intent, 6000);
                return;
            }
        } catch (Exception e) {
            msg = e.getLocalizedMessage();
            // Clears callbackRef only if it still points to this callback, so that a newer pending
            // request is kept.
            if (callbackRef == callback)
                callbackRef = null;
            callback.onResult(2, msg);
            return;
        }

        // Reached only when no KeyguardManager is available.
        msg = Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED");
        callback.onResult(2, msg);
    }

    /**
     * On API 28+ this shows a BiometricPrompt titled with the app label, with jTitle as the
     * description and a cancel button, and wraps the cipher in a CryptoObject when one is given.
     * On API 23–27 it starts fingerprint authentication through a dialog fragment and then shows
     * the dialog. Lower API levels, and any exception, give result 2.
     */
    public static void showBiometricPrompt(Cipher cipher, String jTitle, BiometricCallback callback) {
        try {
            String label = getAppLabel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                App activity = App.sActivity;
                String cancel = Utils.NativeLoadString("IDS_CANCEL");
                CancellationSignal signal = new CancellationSignal();
                final BiometricPrompt biometricPrompt =
                        BiometricApi28.newPromptBuilder(
                                activity)
                                .setTitle(label)
                                .setDescription(jTitle)
                                .setNegativeButton(cancel, activity.getMainExecutor(),
                                        new CancelClickListener(signal, callback))
                                .build();
                BiometricAuthCallback authCallback = new BiometricAuthCallback(1, callback);
                if (cipher != null) {
                    biometricPrompt.authenticate(
                            BiometricApi28.newCryptoObject(cipher),
                            signal,
                            activity.getMainExecutor(),
                            authCallback
                    );
                } else {
                    biometricPrompt.authenticate(
                            signal,
                            activity.getMainExecutor(),
                            authCallback
                    );
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CredentialDialogFragment dialog = new CredentialDialogFragment();
                dialog.title = label;
                // getDialog() is null until the fragment is shown, so the label is also kept in
                // the title field.
                if (dialog.getDialog() != null) {
                    dialog.getDialog().setTitle(label == null ? "" : label);
                }

                dialog.message = jTitle;
                TextView textView = dialog.description;
                if (textView != null) {
                    textView.setText(jTitle == null ? "" : jTitle);
                }

                dialog.listener = callback;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Authentication is started before the dialog is shown. A null CryptoObject
                    // means authentication without a cipher.
                    Api23Compat.authenticate(
                            dialog.fingerprintManager,
                            cipher != null ? Api23Compat.newCryptoObject(cipher) : null,
                            dialog.cancellationSignal, new DialogCallback(dialog));
                    dialog.show(App.sActivity.getFragmentManager(), "");
                }
            } else {
                callback.onResult(2,
                        Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"));
            }
        } catch (Exception e) {
            callback.onResult(2, e.getLocalizedMessage());
        }
    }
}
