/*
 * Chooses TLS client certificates from a key store given as bytes or from a copy of the shared app
 * key store, letting native code pick the alias. All other calls go to the platform's default X509
 * key manager built over the same store. The constructor loads the store, builds that fallback
 * manager and collects each private-key entry into entries. To choose a client alias,
 * filterAliases first narrows entries by key algorithm and issuer, then chooseNativeAlias sends
 * the leaf certificates to native code. Server aliases, private keys and chains come only from the
 * fallback manager or the base class.
 */
package com.app.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public final class ClientCertKeyManager extends X509ExtendedKeyManager {
    public final ClientCertConfig owner;
    /**
     * Maps each alias to its KeyStore.PrivateKeyEntry. When this is empty, the client-alias
     * methods skip straight to the fallback.
     */
    public final Hashtable entries;
    public X509KeyManager defaultKeyManager;
    public KeyStore keyStore;

    public ClientCertKeyManager(byte[] data, String password, boolean useAppStore, ClientCertConfig clientCertConfig) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore;
        this.owner = clientCertConfig;
        this.entries = new Hashtable();
        // With neither bytes nor the app store, defaultKeyManager and keyStore stay null, so each
        // override returns null or defers to the base class.
        if (data == null && !useAppStore) {
            return;
        }
        if (data != null) {
            // The platform's default store type is tried first, then PKCS12 with the same bytes
            // and password. If the second load also fails, its exception leaves the constructor.
            try {
                KeyStore loadedStore = KeyStore.getInstance(KeyStore.getDefaultType());
                loadedStore.load(new ByteArrayInputStream(data), password != null ? password.toCharArray() : null);
                keyStore = loadedStore;
            }
            catch (Exception exception) {
                KeyStore pkcs12Store = KeyStore.getInstance("PKCS12");
                pkcs12Store.load(new ByteArrayInputStream(data), password != null ? password.toCharArray() : null);
                keyStore = pkcs12Store;
            }
        } else {
            KeyStore appStore = CryptoStore.keyStore;
            keyStore = null;
            if (appStore != null) {
                try {
                    // Copies each entry of the shared app store into a fresh in-memory store of
                    // the same type, keeping the first entry for a repeated alias. An empty copy
                    // or any error leaves keyStore null.
                    KeyStore copyStore = KeyStore.getInstance(CryptoStore.keyStore.getType());
                    keyStore = null;
                    if (copyStore != null) {
                        Enumeration<String> enumeration = CryptoStore.keyStore.aliases();
                        KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(null);
                        copyStore.load(null, null);
                        while (enumeration.hasMoreElements()) {
                            String alias = enumeration.nextElement();
                            KeyStore.Entry entry = CryptoStore.keyStore.getEntry(alias, passwordProtection);
                            if (copyStore.containsAlias(alias)) continue;
                            copyStore.setEntry(alias, entry, passwordProtection);
                        }
                        keyStore = null;
                        if (copyStore.size() > 0) {
                            keyStore = copyStore;
                        }
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    keyStore = null;
                }
            }
        }
        String storePassword = password != null ? password : "";
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The factory gets the given password, or an empty one if none was given, or no password
        // when no store was loaded. The same storePassword later unlocks each private key, so
        // entries protected by another password are skipped.
        String initPassword = keyStore != null ? storePassword : null;
        keyManagerFactory.init(keyStore, initPassword != null ? initPassword.toCharArray() : null);
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
        int count = keyManagers.length;
        int index = 0;
        // Keeps the first X509KeyManager the factory returns; if there is none, defaultKeyManager
        // stays null.
        while (index < count) {
            KeyManager keyManager = keyManagers[index];
            if (keyManager instanceof X509KeyManager) {
                this.defaultKeyManager = (X509KeyManager)keyManager;
                break;
            }
            ++index;
        }
        if (keyStore != null) {
            try {
                Enumeration<String> enumeration = keyStore.aliases();
                while (enumeration.hasMoreElements()) {
                    String alias = enumeration.nextElement();
                    try {
                        // Only private-key entries are kept; certificate-only aliases and entries
                        // that fail to load are passed over.
                        if (!keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) continue;
                        this.entries.put(alias, (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, new KeyStore.PasswordProtection(storePassword.toCharArray())));
                    }
                    catch (Exception exception) {
                    }
                }
            }
            catch (KeyStoreException keyStoreException) {
            }
        }
        this.keyStore = keyStore;
    }

    /**
     * Sends the encoded first certificate of each alias's chain to native code, together with the
     * owner's native handle, and maps the answer back. An index in range returns that alias, -2
     * returns an empty string, and any other answer, or having no encoded certificates, returns
     * null. Each alias must be a key of entries.
     */
    public final String chooseNativeAlias(String[] aliases) {
        ArrayList<byte[]> encodedCerts = new ArrayList<byte[]>();
        for (String alias : aliases) {
            try {
                Certificate[] certificateArray = ((KeyStore.PrivateKeyEntry)this.entries.get(alias)).getCertificateChain();
                encodedCerts.add(certificateArray[0].getEncoded());
            }
            catch (CertificateEncodingException certificateEncodingException) {}
        }
        if (!encodedCerts.isEmpty()) {
            byte[][] certs = encodedCerts.toArray(new byte[encodedCerts.size()][]);
            int choice = HTTPConnectionImpl.NativeChooseClientCertificate(this.owner.nativeHandle, certs);
            if (choice >= 0 && choice < aliases.length) {
                return aliases[choice];
            }
            if (choice == -2) {
                return "";
            }
        }
        return null;
    }

    /**
     * Returns the aliases whose leaf key algorithm equals one of keyTypes and, when issuers are
     * given, that have any chain certificate issued by one of them. Null means no key types, no
     * entries, no match or an error. An alias is added once per matching certificate and key type,
     * so if both leaf and intermediate match, it appears twice.
     */
    public final String[] filterAliases(String[] keyTypes, Principal[] issuers) {
        if (keyTypes != null && keyTypes.length != 0) {
            if (!entries.isEmpty()) {
                try {
                    boolean anyIssuer = issuers == null || issuers.length == 0;
                    List issuerList = anyIssuer ? null : Arrays.asList(issuers);
                    ArrayList arrayList = new ArrayList();
                    Enumeration enumeration = entries.keys();
                    while (enumeration.hasMoreElements()) {
                        String alias = (String)enumeration.nextElement();
                        Certificate[] certificateArray = ((KeyStore.PrivateKeyEntry)entries.get(alias)).getCertificateChain();
                        String algorithm = certificateArray[0].getPublicKey().getAlgorithm();
                        for (String keyType : keyTypes) {
                            if (algorithm.equals(keyType)) {
                                if (anyIssuer) {
                                    arrayList.add(alias);
                                } else {
                                    for (Certificate certificate : certificateArray) {
                                        if (certificate instanceof X509Certificate
                                                && issuerList.contains(((X509Certificate)certificate).getIssuerX500Principal())) {
                                            arrayList.add(alias);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!arrayList.isEmpty()) {
                        return (String[])arrayList.toArray(new String[arrayList.size()]);
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public final String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        if (!this.entries.isEmpty()) {
            String[] candidates = this.filterAliases(keyTypes, issuers);
            if (candidates != null && candidates.length > 0) {
                String alias = this.chooseNativeAlias(candidates);
                // A null answer is returned as is, without asking the fallback manager. Only the
                // empty string from a -2 answer falls through to it.
                if (alias == null || alias.length() > 0) {
                    return alias;
                }
            }
        }
        X509KeyManager x509KeyManager = this.defaultKeyManager;
        return x509KeyManager != null ? x509KeyManager.chooseClientAlias(keyTypes, issuers, socket) : null;
    }

    @Override
    public final String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        if (!this.entries.isEmpty()) {
            String[] candidates = this.filterAliases(keyTypes, issuers);
            if (candidates != null && candidates.length > 0) {
                String alias = this.chooseNativeAlias(candidates);
                if (alias == null || alias.length() > 0) {
                    return alias;
                }
            }
        }
        X509KeyManager x509KeyManager = this.defaultKeyManager;
        // The fallback is used only if it supports engine calls; otherwise the base class answers.
        if (x509KeyManager != null && x509KeyManager instanceof X509ExtendedKeyManager) {
            return ((X509ExtendedKeyManager)x509KeyManager).chooseEngineClientAlias(keyTypes, issuers, engine);
        }
        return super.chooseEngineClientAlias(keyTypes, issuers, engine);
    }

    @Override
    public final String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        X509KeyManager x509KeyManager = this.defaultKeyManager;
        if (x509KeyManager != null && x509KeyManager instanceof X509ExtendedKeyManager) {
            return ((X509ExtendedKeyManager)x509KeyManager).chooseEngineServerAlias(keyType, issuers, engine);
        }
        return super.chooseEngineServerAlias(keyType, issuers, engine);
    }

    @Override
    public final String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        X509KeyManager x509KeyManager = this.defaultKeyManager;
        return x509KeyManager != null ? x509KeyManager.chooseServerAlias(keyType, issuers, socket) : null;
    }

    @Override
    public final X509Certificate[] getCertificateChain(String alias) {
        X509KeyManager x509KeyManager = this.defaultKeyManager;
        return x509KeyManager != null ? x509KeyManager.getCertificateChain(alias) : null;
    }

    @Override
    public final String[] getClientAliases(String keyType, Principal[] issuers) {
        if (!this.entries.isEmpty()) {
            // The single key type is wrapped in an array, and the filtered aliases are returned
            // without a native choice.
            String[] candidates = this.filterAliases(new String[]{keyType}, issuers);
            if (candidates != null && candidates.length > 0) {
                return candidates;
            }
        }
        X509KeyManager x509KeyManager = this.defaultKeyManager;
        return x509KeyManager != null ? x509KeyManager.getClientAliases(keyType, issuers) : null;
    }

    @Override
    public final PrivateKey getPrivateKey(String alias) {
        // Keys and chains are looked up through the fallback manager, not through entries.
        X509KeyManager x509KeyManager = this.defaultKeyManager;
        return x509KeyManager != null ? x509KeyManager.getPrivateKey(alias) : null;
    }

    @Override
    public final String[] getServerAliases(String keyType, Principal[] issuers) {
        X509KeyManager x509KeyManager = this.defaultKeyManager;
        return x509KeyManager != null ? x509KeyManager.getServerAliases(keyType, issuers) : null;
    }
}
