/*
 * X509 trust manager built from certificates given as bytes. The constructor loads them into an
 * in-memory key store, optionally mirroring each into a caller's keystore, and wraps that store in
 * a default-algorithm trust manager. When no allowed certificates are given and server checking is
 * on, the platform's default manager is asked first and the local one only after it rejects a
 * chain. With server checking off, every server chain is rejected.
 */
package com.app.mobile;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class LenientTrustManager implements X509TrustManager {

	/**
	 * Set only when verifyServer is on and allowedCerts is null.
	 */
	public X509TrustManager platformTrustManager;
	/**
	 * Set only when verifyServer is on, over localCerts plus either allowedCerts or the
	 * CryptoStore entries.
	 */
	public X509TrustManager customTrustManager;
	public final boolean verifyServer;

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (platformTrustManager != null) {
			try {
				platformTrustManager.checkClientTrusted(chain, authType);
				return;
			} catch (CertificateException ce) {
				// fall back to the local trust store
			}
		}
		if (customTrustManager != null) {
			customTrustManager.checkClientTrusted(chain, authType);
		}
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Off means reject: no server chain passes, whatever the managers hold.
		if (!verifyServer)
			throw new CertificateException("Server certificate checking is off");
		if (platformTrustManager != null) {
			try {
				platformTrustManager.checkServerTrusted(chain, authType);
				return;
			} catch (CertificateException ce) {
				// fall back to the local trust store
			}
		}
		customTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		X509TrustManager custom = customTrustManager;
		X509TrustManager platform = platformTrustManager;
		// Platform and local issuers are joined with the platform's first; for example, 150 and 2
		// give a 152-entry array.
		if (platform != null) {
			X509Certificate[] platformCerts = platform.getAcceptedIssuers();
			X509Certificate[] customCerts = custom.getAcceptedIssuers();
			X509Certificate[] result = new X509Certificate[platformCerts.length + customCerts.length];
			System.arraycopy(platformCerts, 0, result, 0, platformCerts.length);
			System.arraycopy(customCerts, 0, result, platformCerts.length, customCerts.length);
			return result;
		} else {
			return (custom != null) ? custom.getAcceptedIssuers() : null;
		}
	}

	public LenientTrustManager(byte[][] localCerts, byte[][] allowedCerts, boolean checkServer, KeyStore keystore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		verifyServer = checkServer;
		// Nothing is built unless server checks are on or a keystore must be filled; otherwise
		// both managers stay null.
		if (verifyServer || keystore != null) {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null input creates an empty in-memory store.
			trusted.load(null, null);
			// index runs across both arrays so aliases stay unique: 2 local and 1 allowed
			// certificate become a0, a1 and a2.
			int index = 0;
			if (localCerts != null) {
				int i = 0;
				while (i < localCerts.length) {
					X509Certificate cert = CryptoStore.parseCertificate(localCerts[i], trusted.getProvider());
					trusted.setCertificateEntry("a" + index, cert);
					if (keystore != null) {
						// A failed write to the caller's keystore is ignored, so the certificate
						// is still trusted locally.
						try {
							keystore.setCertificateEntry("a" + index, cert);
						} catch (Throwable t) {
							// ignore
						}
					}
					index++;
					i++;
				}

			}
			if (allowedCerts != null) {
				int j = 0;
				while (j < allowedCerts.length) {
					X509Certificate cert = CryptoStore.parseCertificate(allowedCerts[j], trusted.getProvider());
					trusted.setCertificateEntry("a" + index, cert);
					if (keystore != null) {
						try {
							keystore.setCertificateEntry("a" + index, cert);
						} catch (Throwable t) {
							// ignore
						}
					}
					index++;
					j++;
				}
			} else {
				// Without an allow list, the platform store is tried first and the entries of
				// CryptoStore.keyStore join the local store.
				if (verifyServer) {
					TrustManagerFactory stdFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					// A null key store makes the factory use the platform's default CA
					// certificates.
					stdFactory.init((KeyStore)null);
					TrustManager[] managers = stdFactory.getTrustManagers();
					for (TrustManager manager : managers) {
						if (manager instanceof X509TrustManager) {
							platformTrustManager = (X509TrustManager)manager;
							break;
						}
					}
				}
				KeyStore store = CryptoStore.keyStore;
				if (store != null) {
					try {
						Enumeration<String> aliases = store.aliases();
						while (aliases.hasMoreElements()) {
							String alias = aliases.nextElement();
							Certificate cert = CryptoStore.keyStore.getCertificate(alias);
							if (cert != null) {
								trusted.setCertificateEntry(alias, cert);
								// Aliases already present in the caller's keystore are left as
								// they are.
								if (keystore != null && !keystore.containsAlias(alias)) {
									keystore.setCertificateEntry(alias, cert);
								}
							}
						}
					} catch (KeyStoreException e) {
						// The error is only printed, and construction goes on with the entries
						// loaded so far.
						e.printStackTrace();
					}
				}
			}
			// The first X509 manager over the local store becomes customTrustManager.
			if (verifyServer) {
				TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustFactory.init(trusted);
				TrustManager[] managers = trustFactory.getTrustManagers();
				int count = managers.length;
				for (int k = 0; k < count; ++k) {
					TrustManager manager = managers[k];
					if (manager instanceof X509TrustManager) {
						customTrustManager = (X509TrustManager)manager;
						break;
					}
				}
			}
		}
	}
}
