/*
 * Tests CryptoStore and CryptoProvider with key stores and certificates built by NetFixtures.
 * setUp clears the static CryptoStore.keyStore so each test starts with no loaded store. It then
 * builds the "cli" and "ca" entries and a "leaf" certificate issued with the "ca" key. Store state
 * is static and keyed by prefix and password. save writes crypto.store into the app's files
 * directory, and clearing keyStore before create makes the next create load it back from that
 * file.
 */
package com.app.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
	byte[] caCert, cliCert, leafCert;

	@Before
	public void setUp() throws Exception {
		// An activity is needed because the store file lives under its files directory.
		App.sActivity = Robolectric.buildActivity(App.class).get();
		CryptoStore.keyStore = null;
		NetFixtures.store("cli", "CN=cli");
		cliCert = NetFixtures.cert("cli");
		NetFixtures.store("ca", "CN=ca", "bc:c");
		caCert = NetFixtures.cert("ca");
		NetFixtures.store("leaf", "CN=leaf");
		// leaf.cer is made only when missing. keytool builds a request from the leaf key and then
		// signs it with the ca key.
		if (!new File(NetFixtures.dir, "leaf.cer").exists()) {
			NetFixtures.keytool("-certreq", "-alias", "leaf", "-keystore", "leaf.p12", "-file", "leaf.csr");
			NetFixtures.keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "leaf.csr", "-outfile", "leaf.cer");
		}
		leafCert = Files.readAllBytes(new File(NetFixtures.dir, "leaf.cer").toPath());
	}

	/**
	 * The SHA-1 of the certificate bytes serves as the thumbprint for findByThumbprint and as the
	 * hex suffix of store aliases.
	 */
	static byte[] sha1(byte[] b) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(b);
	}

	@Test
	public void storeImportsFindsSignsSavesAndDeletes() throws Exception {
		CryptoStore store = CryptoStore.create("p", "pw");
		assertTrue(store.importCertificate(caCert));
		assertFalse("a duplicate is not imported", store.importCertificate(caCert));
		assertTrue(store.importCryptoKeysContainer(NetFixtures.bytes("cli"), "secret", new char[0]));
		assertEquals(4, store.getCertificates().length);
		assertArrayEquals(cliCert, store.findBySubject("CN=cli")[0]);
		assertArrayEquals(cliCert, store.findByThumbprint(sha1(cliCert)));
		X509Certificate ca = CryptoStore.parseCertificate(caCert, null);
		// The serial is passed as BigInteger.toByteArray bytes, together with the issuer name.
		assertArrayEquals(caCert, store.findBySerialNumber(ca.getSerialNumber().toByteArray(), "CN=ca")[0]);

		Signature signer = store.createSignatureByCertificate(cliCert, "SHA256withRSA", null);
		signer.update("data".getBytes());
		byte[] signature = signer.sign();
		assertTrue(CryptoStore.vs("SHA256", "RSA", cliCert, "data".getBytes(), null, signature, null));
		assertFalse(CryptoStore.vs("SHA256", "RSA", cliCert, "date".getBytes(), null, signature, null));

		// Saving, dropping the static store and creating it again proves that the entries were
		// read back from the file.
		CryptoStore.save("pw");
		assertTrue(new File(App.sActivity.getFilesDir(), "crypto.store").exists());
		CryptoStore.keyStore = null;
		store = CryptoStore.create("p", "pw");
		assertArrayEquals(cliCert, store.findByThumbprint(sha1(cliCert)));
		assertTrue(store.deleteCertificate(caCert, false));
		assertTrue(store.deleteCryptoKeysContainer(NetFixtures.bytes("cli"), "secret"));
		assertEquals(0, store.getCertificates().length);
	}

	@Test
	public void aliasesCarryThePrefixAndTheSha1() throws Exception {
		CryptoStore store = CryptoStore.create("p", "pw");
		store.importCryptoKeysContainer(NetFixtures.bytes("cli"), "secret", new char[0]);
		// data is an out parameter: findAllWithPrivateKey puts the list of aliases into data[0],
		// and getKeyByAlias then takes that array and an index.
		Object[] data = new Object[1];
		assertArrayEquals(cliCert, store.findAllWithPrivateKey(data)[0]);
		assertEquals(Arrays.asList("p:" + CryptoStore.toHex(sha1(cliCert))), data[0]);
		assertNotNull(store.getKeyByAlias(data, 0));
		// Entries are scoped by prefix, so a store under "q" sees nothing saved under "p".
		assertEquals("another prefix sees none", 0, CryptoStore.create("q", "pw").getCertificates().length);
		// cli was imported as a keys container, not as a certificate, so deleteCertificate does
		// not remove it.
		assertFalse("the kind must match", store.deleteCertificate(cliCert, false));
	}

	@Test
	public void providerListsAndRunsTheAlgorithms() throws Exception {
		CryptoProvider provider = CryptoProvider.create(null);
		assertNull(CryptoProvider.create("NoSuchProvider"));
		assertTrue(Arrays.asList(provider.getHashAlgorithms()).contains("SHA-256"));
		assertEquals("[RSA]", Arrays.toString(provider.getSignAlgorithms()));
		assertTrue(provider.setEncryptAlgorithm("aes128/cbc"));
		assertFalse(provider.setHashAlgorithm("NOPE"));

		KeyStore cli = NetFixtures.store("cli", null);
		// Data sealed for cliCert must open with the private key from the cli key store.
		byte[] sealed = provider.edwc("secret text".getBytes(), cliCert);
		assertEquals("secret text", new String(provider.ddwk(sealed, cli.getKey("cli", NetFixtures.PW))));

		// AES with 16-byte key and IV over 32 bytes, which is two blocks, as NoPadding requires.
		// The encryptor is fed one block per call, and one decryption of both parts must give the
		// original text. This shows that the object from gci keeps its CBC state between ende
		// calls.
		byte[] key = new byte[16], iv = new byte[16], plain = "0123456789abcdef0123456789ABCDEF".getBytes();
		Object enc = provider.gci("AES/CBC/NoPadding", key, iv, true, false);
		List<byte[]> parts = new ArrayList<>();
		parts.add(provider.ende(enc, Arrays.copyOf(plain, 16)));
		parts.add(provider.ende(enc, Arrays.copyOfRange(plain, 16, 32)));
		Cipher dec = (Cipher) provider.gci("AES/CBC/NoPadding", key, iv, false, false);
		assertEquals(new String(plain), new String(dec.update(parts.get(0))) + new String(dec.update(parts.get(1))));
	}

	@Test
	public void certificateCheckFollowsTheStore() throws Exception {
		// The ca certificate is imported into the "p" store under password "pw". The provider
		// checks below use that same password.
		CryptoStore.create("p", "pw").importCertificate(caCert);
		CryptoProvider provider = CryptoProvider.create(null);
		assertEquals(0, provider.vc(leafCert, true, false, true, "pw"));
		assertEquals(0, provider.vc(leafCert, true, false, false, "pw"));
		assertEquals("a trusted root in the chain is refused unless allowed", 1, provider.vc(caCert, true, false, false, "pw"));
		assertEquals(0, provider.vc(caCert, true, false, true, "pw"));
		assertNotEquals(0, provider.vc(cliCert, true, false, true, "pw"));

		// After save and reset, the provider has to load the store from the file, so the wrong
		// password stops that load.
		CryptoStore.save("pw");
		CryptoStore.keyStore = null;
		assertEquals("a store that fails to load gives no anchors", 2, provider.vc(leafCert, true, false, true, "wrong"));
	}
}
