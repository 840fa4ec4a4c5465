/*
 * Wraps a named java.security provider, or the platform defaults when none is named, to report the
 * available hash, signature and symmetric cipher algorithms and to run RSA and symmetric
 * operations. The create factory chooses the provider, and cipher and digest lookups go through it
 * whenever it is set. The algorithm lists are computed on first request and cached in fields. The
 * set methods only check a name against those lists or a digest lookup and store nothing. ddwk,
 * edwc, ende and gci catch failures and return null, while vc turns a certificate error into the
 * code 1.
 */
package com.app.mobile;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoProvider {

	/**
	 * Matches when the first component equals cipher, ignoring case, and either no mode is given
	 * or the mode equals method with no padding part or NoPadding. For example, AES/CBC/NoPadding
	 * matches AES and CBC, AES/CBC/PKCS5Padding does not, and bare AES matches any mode.
	 */
	public static boolean matchesAlgorithm(String[] components, String cipher, String method)  {
		boolean result = false;

		if (cipher.compareToIgnoreCase(components[0]) == 0) {
			if (components.length == 1) {
				result = true;
			} else {
				if (method.compareToIgnoreCase(components[1]) == 0 &&
						(components.length == 2 || "NoPadding".compareToIgnoreCase(components[2]) == 0)) {
					result = true;
				}
			}
		}
		return result;
	};

	/**
	 * Null means lookups use the platform's default provider order.
	 */
	public Provider provider;
	/**
	 * These cached lists stay null until first computed.
	 */
	public String[] hashAlgorithms;
	public String[] signAlgorithms;
	public String[] encryptAlgorithms;

	/**
	 * A null or empty name selects the defaults, while an unknown provider name returns null
	 * instead of falling back.
	 */
	public static CryptoProvider create(String name) {
		CryptoProvider handle = new CryptoProvider();
		if (name != null && name.length() > 0) {
			handle.provider = Security.getProvider(name);
			if (handle.provider == null)
				handle = null;
		}
		return handle;
	}

	public final Cipher getCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
		if (provider != null)
			return Cipher.getInstance(algorithm, provider);
		else
			return Cipher.getInstance(algorithm);
	}

	/**
	 * Decrypts with a private key. RSA uses PKCS#1 padding with ECB, or NONE if ECB is
	 * unavailable, and on a padding error it retries with no padding, returning the raw block.
	 * Other keys use the key's algorithm name as the transformation. Any failure, including a key
	 * that is not a PrivateKey, returns null.
	 */
	public byte[] ddwk(byte[] encryptedData, Object key) {
		byte[] result = null;
		try {
			PrivateKey privateKey = (PrivateKey)key;

			String algorithm = privateKey.getAlgorithm();
			Cipher cipher = null;
			if (algorithm.compareToIgnoreCase("RSA") == 0) {
				// Let's try default value first
				try {
					cipher = getCipher("RSA/ECB/PKCS1Padding");
				} catch (Exception e) {
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			} else {
				cipher = getCipher(algorithm);
			}

			try {
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
				result = cipher.doFinal(encryptedData);
			} catch (BadPaddingException e) {
				// Let's try with another padding setting
				if (algorithm.compareToIgnoreCase("RSA") == 0) {
					// Let's try default value first
					try {
						cipher = getCipher("RSA/ECB/NoPadding");
					} catch (Exception ignored) {
						cipher = getCipher("RSA/NONE/NoPadding");
					}
				} else {
					cipher = getCipher(algorithm);
				}

				cipher.init(Cipher.DECRYPT_MODE, privateKey);
				result = cipher.doFinal(encryptedData);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * Encrypts with the public key of a certificate parsed through the chosen provider, using the
	 * same RSA transformation order as decryption but with no retry; any failure returns null.
	 */
	public byte[] edwc(byte[] inputData, byte[] certificateData) {
		byte[] result;

		try {
			X509Certificate certificate = CryptoStore.parseCertificate(certificateData, provider);
			Key publicKey = certificate.getPublicKey();

			String algorithm = publicKey.getAlgorithm();
			Cipher cipher = null;
			if (algorithm.compareToIgnoreCase("RSA") == 0) {
				// Let's try default value first
				try {
					cipher = getCipher("RSA/ECB/PKCS1Padding");
				} catch (Exception e) {
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			} else {
				cipher = getCipher(algorithm);
			}
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			result = cipher.doFinal(inputData);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	public byte[] ende(Object algorithm, byte[] dataToProcess) {
		byte[] result = null;
		try {
			// Cipher.update may return fewer bytes than given, or null when the input does not
			// complete a block, and no final block is produced here.
			result = ((Cipher)algorithm).update(dataToProcess);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Builds a symmetric cipher from a transformation such as AES/CBC/PKCS5Padding, keying it with
	 * the first component as the key algorithm. With keepIV the mode becomes ECB without padding
	 * and iv is ignored; otherwise a given iv becomes the IV parameter. It returns null when the
	 * lookup fails.
	 */
	public Object gci(String algorithm, byte[] key, byte[] iv, boolean encrypt, boolean keepIV) {
		Cipher result = null;
		try {
			String[] components = algorithm.split("/");
			SecretKeySpec secretKey = new SecretKeySpec(key, components[0]);
			if (keepIV)
				algorithm = components[0] + "/ECB/NoPadding";
			Cipher cipher;
			if (provider != null)
				cipher = Cipher.getInstance(algorithm, provider);
			else
				cipher = Cipher.getInstance(algorithm);
			result = cipher;
			if (iv != null && !keepIV) {
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, ivSpec);
			} else {
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Maps the available Cipher services to this class's own names: DESede becomes 3DES, each AES
	 * mode is listed at 128, 192 and 256 bits, and ARC4 becomes RC4. Only entries whose padding
	 * part is absent or NoPadding count. Built from a set, the array has no duplicates and no
	 * fixed order.
	 */
	public String[] getEncryptAlgorithms() {
		if (encryptAlgorithms == null) {

			HashSet<String> allAlgorithms = new HashSet<>();
			Set services;
			if (provider != null) {
				Set<Provider.Service> svcs = provider.getServices();
				HashSet<String> supportedAlgorithms = new HashSet<>();
				for (Provider.Service s : svcs) {
					if (s.getType().compareToIgnoreCase("Cipher") == 0) {
						supportedAlgorithms.add(s.getAlgorithm());
					}
				}
				services = supportedAlgorithms;
			} else {
				services = Security.getAlgorithms("Cipher");
			}
			for (Object service : services) {
				String algo = (String) service;
				String[] components = algo.split("/");
				if (matchesAlgorithm(components, "DES", "CBC"))
					allAlgorithms.add("DES/CBC");
				if (matchesAlgorithm(components, "DES", "ECB"))
					allAlgorithms.add("DES/ECB");
				if (matchesAlgorithm(components, "DESEDE", "CBC"))
					allAlgorithms.add("3DES/CBC");
				if (matchesAlgorithm(components, "DESEDE", "ECB"))
					allAlgorithms.add("3DES/ECB");
				if (matchesAlgorithm(components, "AES", "CBC")) {
					allAlgorithms.add("AES128/CBC");
					allAlgorithms.add("AES192/CBC");
					allAlgorithms.add("AES256/CBC");
				}
				if (matchesAlgorithm(components, "AES", "ECB")) {
					allAlgorithms.add("AES128/ECB");
					allAlgorithms.add("AES192/ECB");
					allAlgorithms.add("AES256/ECB");
				}
				// An empty method matches only a bare ARC4 entry, since any second component would
				// have to equal the empty string.
				if (matchesAlgorithm(components, "ARC4", "")) {
					allAlgorithms.add("RC4");
				}
				if (matchesAlgorithm(components, "BLOWFISH", "CBC"))
					allAlgorithms.add("Blowfish/CBC");
				if (matchesAlgorithm(components, "BLOWFISH", "ECB"))
					allAlgorithms.add("Blowfish/ECB");
			}

			encryptAlgorithms = allAlgorithms.toArray(new String[allAlgorithms.size()]);
		}

		return encryptAlgorithms;
	}

	/**
	 * Lists digest names starting with SHA, from the provider or, without one, from all installed
	 * providers.
	 */
	public String[] getHashAlgorithms() {
		if (hashAlgorithms == null) {
			if (provider != null) {
				ArrayList<String> supportedSha = new ArrayList<>();
				Set<Provider.Service> svcs = provider.getServices();
				for (Provider.Service s : svcs) {
					if (s.getType().compareToIgnoreCase("MessageDigest") == 0) {
						String algo = s.getAlgorithm();
						if (algo.startsWith("SHA")) {
							supportedSha.add(algo);
						}
					}
				}
				hashAlgorithms = supportedSha.toArray(new String[supportedSha.size()]);
			} else {
				Set<String> algorithms = Security.getAlgorithms("MessageDigest");
				ArrayList<String> supportedSha = new ArrayList<>();
				for (String algo : algorithms) {
					if (algo.startsWith("SHA")) {
						supportedSha.add(algo);
					}
				}
				hashAlgorithms = supportedSha.toArray(new String[supportedSha.size()]);
			}
		}
		return hashAlgorithms;
	}

	public String getName() {
		if (provider != null)
			return provider.getName();
		else
			return "Default";
	}

	/**
	 * Signing is listed as the single name RSA when any Signature algorithm name contains WITHRSA,
	 * for example SHA256withRSA; otherwise the list is empty.
	 */
	public String[] getSignAlgorithms() {
		if (signAlgorithms == null) {
			// Do we support signing?
			boolean signing = false;
			if (provider != null) {
				Set<Provider.Service> svcs = provider.getServices();
				for (Provider.Service s : svcs) {
					if (s.getType().compareToIgnoreCase("Signature") == 0) {
						String algo = s.getAlgorithm();
						if (algo.toUpperCase().contains("WITHRSA")) {
							signing = true;
							break;
						}
					}
				}
			} else {
				Set<String> algorithms = Security.getAlgorithms("Signature");
				for (String algo : algorithms) {
					if (algo.toUpperCase().contains("WITHRSA")) {
						signing = true;
						break;
					}
				}
			}

			if (signing) {
				signAlgorithms = new String[]{
						"RSA",
				};
			} else {
				signAlgorithms = new String[0];
			}
		}
		return signAlgorithms;
	}

	/**
	 * Only reports whether name is in the encryption list, ignoring case, so aes256/cbc is
	 * accepted whenever AES/CBC is available.
	 */
	public boolean setEncryptAlgorithm(String name) {
		boolean result = false;
		if (name != null && name.length() > 0) {
			String[] algorithms = getEncryptAlgorithms();
			for (String algo: algorithms) {
				if (name.compareToIgnoreCase(algo) == 0) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Checks support by requesting a digest instance, which is then discarded.
	 */
	public boolean setHashAlgorithm(String name) {
		boolean result = false;
		if (name != null && name.length() > 0) {
			try {
				if (provider != null)
					MessageDigest.getInstance(name, provider);
				else
					MessageDigest.getInstance(name);
				result = true;
			} catch (NoSuchAlgorithmException e) {
				result = false;
			}
		}
		return result;
	}

	public boolean setSignAlgorithm(String name) {
		boolean result = false;
		if (name != null && name.length() > 0) {
			String[] algorithms = getSignAlgorithms();
			for (String algo : algorithms) {
				if (name.compareToIgnoreCase(algo) == 0) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Checks the single certificate as a one-element chain for domainName; the code comes from
	 * CertificateVerifier, except that a certificate parsing failure gives 1.
	 */
	public int vc(byte[] certificateData, boolean enableOCSP, boolean treatNoOCSPAsOK, boolean allowProxyCertificates, String domainName) {
		int result;
		try {
			X509Certificate cert = CryptoStore.parseCertificate(certificateData, provider);
			CertificateVerifier verifier = new CertificateVerifier(domainName);

			X509Certificate[] chain = new X509Certificate[1];
			chain[0] = cert;
			result = verifier.verifyChain(chain, enableOCSP, treatNoOCSPAsOK, allowProxyCertificates);
		} catch (CertificateException e) {
			result = 1;
		}
		return result;
	}

}
