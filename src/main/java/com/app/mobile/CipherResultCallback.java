/*
 * Handles the outcome of a biometric prompt for the decryption identified by callbackId. Codes 1
 * and 2 are reported straight back through Biometrics.reportDataComplete, other nonzero codes are
 * ignored, and 0 leads to decryption. The decryption uses the cipher passed in, or one rebuilt
 * from the key alias and saved IV, and hands it to Biometrics.finishDecrypt with data.
 */
package com.app.mobile;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class CipherResultCallback implements BiometricCallback {
    public final long callbackId;
    public final Cipher cipher;
    public final KeyStore keyStore;
    public final String keyAlias;
    public final byte[] iv;
    public final byte[] data;


    @Override
    public final void onResult(int resultCode, String errorStr) {
        long bcbId = this.callbackId;
        // Code 1 is reported without a message and code 2 with the caller's error text.
        if (resultCode != 0) {
            if (resultCode != 1) {
                if (resultCode != 2) return;
            } else {
                Biometrics.reportDataComplete(1, null, bcbId);
                return;
            }
            Biometrics.reportDataComplete(2, errorStr, bcbId);
            return;
        }
        try {
            Cipher cipher = this.cipher;
            // Without a ready cipher, an AES/CBC cipher is built in decrypt mode from the stored
            // key and saved IV. A missing key or IV ends up in the error report.
            if (cipher == null) {
                SecretKey secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            }
            Biometrics.finishDecrypt(cipher, data, bcbId);
        } catch (Exception e) {
            // Any failure in key lookup, cipher setup or finishDecrypt is reported as code 2 with
            // the exception's message.
            Biometrics.reportDataComplete(2, e.getLocalizedMessage(), bcbId);
        }
    }

    public CipherResultCallback(long bcbId, Cipher cipher, KeyStore keyStore, String keyAlias, byte[] iv, byte[] data) {
        this.callbackId = bcbId;
        this.cipher = cipher;
        this.keyStore = keyStore;
        this.keyAlias = keyAlias;
        this.iv = iv;
        this.data = data;
    }
}
