package devices;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device key store (Android's "AndroidKeyStore" provider, backed by the keystore daemon and secure
 * hardware, which Robolectric lacks): secret keys are kept in memory for the life of the process under their alias.
 * The KeyProtection given with an entry is accepted as is; user authentication is not enforced.
 * {@link #install()} registers it (the tests and the start call it).
 */
public final class AndroidKeyStoreStandIn extends Provider {
	static final Map<String, Key> keys = new ConcurrentHashMap<>();

	public AndroidKeyStoreStandIn() {
		super("AndroidKeyStore", "1.0", "in-memory stand-in for the device key store");
		putService(new Service(this, "KeyStore", "AndroidKeyStore", Spi.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Spi();
			}
		});
	}

	public static void install() {
		if (Security.getProvider("AndroidKeyStore") == null)
			Security.addProvider(new AndroidKeyStoreStandIn());
	}

	public static final class Spi extends KeyStoreSpi {
		@Override
		public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
				throws KeyStoreException {
			if (!(entry instanceof KeyStore.SecretKeyEntry))
				throw new KeyStoreException("only secret keys are kept");
			keys.put(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return keys.get(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			keys.put(alias, key);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			keys.remove(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(keys.keySet());
		}

		@Override
		public int engineSize() {
			return keys.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("encoded keys are not kept");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("certificates are not kept");
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
		}
	}
}
