/*
 * Keeps one process-wide KeyStore, loaded from crypto.store in the app data directory by create
 * and written back by save, and gives each instance a view of it through an alias prefix. Entries
 * are stored under aliasFor(encoded certificate): the prefix, a colon, then the lowercase SHA-1
 * hex of the bytes, so thumbprint lookups compare the alias suffix. The import and delete methods
 * change the shared store, set modified and clear HTTPConnectionImpl.sslSettingsCache, and save
 * writes only while modified is set. Most searches consider only aliases that start with the
 * instance's prefix, and they print store errors and return null. create must succeed before any
 * instance method runs, since they all read keyStore.
 */
package com.app.mobile;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

class CryptoStore {
  /**
   * Shared by all instances; set by the first successful create and kept afterwards, even when
   * later calls pass another password.
   */
  public static KeyStore keyStore;
  /**
   * Set by each import or delete that changes the store and cleared by save, which does nothing
   * while it is false.
   */
  public static boolean modified;
  /**
   * Fixed per instance; aliasFor starts every alias with it, and the searches filter aliases with
   * startsWith on it.
   */
  public final String aliasPrefix;
  
  /**
   * Matches by substring of the subject DN string, so an empty subject matches every certificate
   * under the prefix; the result can be an empty array, and is null only on a store or encoding
   * error.
   */
  public byte[][] findBySubject(String subject) {
    try {
      Enumeration<String> aliases = keyStore.aliases();
      ArrayList<byte[]> items = new ArrayList<byte[]>();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        if (alias.startsWith(this.aliasPrefix)) {
          X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);
          if (certificate != null && certificate.getSubjectDN().getName().contains(subject))
            items.add(certificate.getEncoded()); 
        } 
      } 
      return items.toArray(new byte[items.size()][]);
    } catch (KeyStoreException|CertificateEncodingException ex) {
      ex.printStackTrace();
      return null;
    } 
  }
  
  /**
   * Opens the bytes as a PKCS#12 container with the given password and returns the entry of the
   * first alias, in enumeration order, that holds a key; a container holding only certificates
   * yields null.
   */
  public static KeyStore.Entry loadPrivateKeyEntry(byte[] bytes, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
    InputStream in = new ByteArrayInputStream(bytes);
    KeyStore P12keyStore = KeyStore.getInstance("PKCS12");
    P12keyStore.load(in, password.toCharArray());
    Enumeration<String> aliases = P12keyStore.aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      if (!P12keyStore.isKeyEntry(alias))
        continue; 
      // The entry is read with the password already used to load the container.
      KeyStore.Entry e = P12keyStore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
      return e;
    } 
    return null;
  }
  
  /**
   * Finds the stored entry by hashing the container's certificate into an alias, so the container
   * only has to carry the same certificate. Returns false when nothing matches, and prints then
   * rethrows any exception.
   */
  public boolean deleteCryptoKeysContainer(byte[] bytes, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
    try {
      KeyStore.Entry entry = loadPrivateKeyEntry(bytes, password);
      if (entry != null) {
        Certificate cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
        String alias = aliasFor(cert.getEncoded());
        // A certificate-only entry under the same alias is left in place.
        if (keyStore.containsAlias(alias) && keyStore.isKeyEntry(alias)) {
          keyStore.deleteEntry(alias);
          modified = true;
          HTTPConnectionImpl.sslSettingsCache.clear();
          return true;
        } 
      } 
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } 
  }
  
  /**
   * The flag picks the entry kind that must exist: false deletes only a certificate entry, true
   * only a key entry, and a kind mismatch returns false.
   */
  public boolean deleteCertificate(byte[] bytes, boolean privateKey) throws KeyStoreException, NoSuchAlgorithmException {
    try {
      // The bytes must be the exact encoding that was imported, since the alias is the SHA-1 of
      // these bytes.
      String alias = aliasFor(bytes);
      if (keyStore.containsAlias(alias) && ((keyStore.isCertificateEntry(alias) && !privateKey) || (
        keyStore.isKeyEntry(alias) && privateKey))) {
        keyStore.deleteEntry(alias);
        modified = true;
        HTTPConnectionImpl.sslSettingsCache.clear();
        return true;
      } 
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } 
  }
  
  /**
   * The entry is protected in the shared store with protPassword, not with the container password.
   */
  public boolean importCryptoKeysContainer(byte[] bytes, String password, char[] protPassword) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
    try {
      KeyStore.Entry entry = loadPrivateKeyEntry(bytes, password);
      if (entry != null) {
        Certificate cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
        String alias = aliasFor(cert.getEncoded());
        // An existing alias of either kind blocks the import, so importing the same certificate
        // twice returns false the second time.
        if (!keyStore.containsAlias(alias)) {
          KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(protPassword);
          keyStore.setEntry(alias, entry, protection);
          modified = true;
          HTTPConnectionImpl.sslSettingsCache.clear();
          return true;
        } 
      } 
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } 
  }
  
  public boolean importCertificate(byte[] bytes) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
    try {
      // Parsing first makes malformed input throw before the store is touched; the alias is then
      // hashed from the input bytes as given.
      X509Certificate cert = parseCertificate(bytes, keyStore.getProvider());
      String alias = aliasFor(bytes);
      if (!keyStore.containsAlias(alias)) {
        keyStore.setCertificateEntry(alias, cert);
        modified = true;
        HTTPConnectionImpl.sslSettingsCache.clear();
        return true;
      } 
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } 
  }
  
  /**
   * Uses the given provider's X.509 factory when it offers one and falls back to the default
   * provider otherwise; a null provider goes straight to the default.
   */
  public static X509Certificate parseCertificate(byte[] certificateBytes, Provider provider) throws CertificateException {
    InputStream in = null;
    try {
      CertificateFactory x509CertificateFactory;
      if (provider != null) {
        try {
          x509CertificateFactory = CertificateFactory.getInstance("X.509", provider);
        } catch (CertificateException certificateException) {
          x509CertificateFactory = CertificateFactory.getInstance("X.509");
        } 
      } else {
        x509CertificateFactory = CertificateFactory.getInstance("X.509");
      } 
      in = new ByteArrayInputStream(certificateBytes);
      X509Certificate x509Certificate = (X509Certificate)x509CertificateFactory.generateCertificate(in);
      return x509Certificate;
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (IOException iOException) {} 
    } 
  }
  
  /**
   * The thumbprint argument is hashed with SHA-1 before matching, so the encoded certificate
   * itself matches its alias, unlike findByThumbprint, which takes the digest. Returns null when
   * no alias matches or the algorithm is unavailable; key read errors propagate.
   */
  public Signature createSignatureByCertificate(byte[] thumbprint, String algorithm, CryptoProvider provider) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    Signature signature = null;
    MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
    messageDigest.update(thumbprint);
    String thumb = toHex(messageDigest.digest());
    PrivateKey prk = null;
    Enumeration<String> aliases = keyStore.aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      if (alias.startsWith(this.aliasPrefix) && alias.endsWith(thumb)) {
        // The key is read with an empty password.
        prk = (PrivateKey)keyStore.getKey(alias, "".toCharArray());
        break;
      } 
    } 
    if (prk != null)
      try {
        if (provider != null && provider.provider != null) {
          signature = Signature.getInstance(algorithm, provider.provider);
        } else {
          signature = Signature.getInstance(algorithm);
        } 
        signature.initSign(prk);
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }  
    return signature;
  }
  
  // Returns pairs: the encoded certificate, then an empty array if it has a private key or null otherwise.
  public byte[][] getCertificates() {
    try {
      Enumeration<String> aliases = keyStore.aliases();
      ArrayList<byte[]> items = new ArrayList<byte[]>();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        if (alias.startsWith(this.aliasPrefix)) {
          Certificate certificate = keyStore.getCertificate(alias);
          if (certificate != null) {
            items.add(certificate.getEncoded());
            // The result length is twice the number of listed certificates; for example, two
            // certificates give four items.
            items.add(keyStore.isKeyEntry(alias) ? new byte[0] : null);
          } 
        } 
      } 
      return items.toArray(new byte[items.size()][]);
    } catch (KeyStoreException|CertificateEncodingException ex) {
      ex.printStackTrace();
      return null;
    } 
  }
  
  /**
   * Expects the SHA-1 digest itself; it is hex-encoded and compared with the alias suffix, and
   * null means no alias matched.
   */
  public byte[] findByThumbprint(byte[] thumbprint) {
    try {
      String thumb = toHex(thumbprint);
      byte[] certBytes = null;
      Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        if (alias.startsWith(this.aliasPrefix) && alias.endsWith(thumb)) {
          certBytes = keyStore.getCertificate(alias).getEncoded();
          break;
        } 
      } 
      return certBytes;
    } catch (KeyStoreException|CertificateEncodingException ex) {
      ex.printStackTrace();
      return null;
    } 
  }
  
  public byte[][] findBySerialNumber(byte[] serialNumber, String authority) {
    // A null or empty authority turns off the issuer check; otherwise the issuer DN string must
    // contain it as a substring.
    boolean checkIssuer = (authority != null && authority.length() > 0);
    try {
      // The bytes are read as a signed big-endian two's-complement number, so {0x00, 0xFF} gives
      // 255 while {0xFF} gives -1.
      BigInteger searchedSerial = new BigInteger(serialNumber);
      Enumeration<String> aliases = keyStore.aliases();
      ArrayList<byte[]> items = new ArrayList<byte[]>();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        if (alias.startsWith(this.aliasPrefix)) {
          X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);
          if (certificate != null && 
            certificate.getSerialNumber().equals(searchedSerial) && (!checkIssuer || 
            
            certificate.getIssuerDN().getName().contains(authority)))
            items.add(certificate.getEncoded()); 
        } 
      } 
      return items.toArray(new byte[items.size()][]);
    } catch (KeyStoreException|CertificateEncodingException ex) {
      ex.printStackTrace();
      return null;
    } 
  }
  
  /**
   * For example, prefix "p" gives "p:" followed by 40 lowercase hex digits of the SHA-1 of the
   * bytes.
   */
  public final String aliasFor(byte[] certificate) throws NoSuchAlgorithmException {
    String alias = this.aliasPrefix;
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    md.update(certificate);
    alias = alias + ':' + toHex(md.digest());
    return alias;
  }
  
  /**
   * The masks apply to the int-promoted byte, so negative bytes still map to two digits: -1
   * becomes "ff" and 0x3C becomes "3c".
   */
  public static String toHex(byte[] buf) {
    char[] symbols = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    StringBuilder sb = new StringBuilder(buf.length * 2);
    for (byte b : buf)
      sb.append(symbols[(b & 0xF0) >> 4]).append(symbols[b & 0xF]); 
    return sb.toString();
  }
  
  /**
   * Unlike the other searches this ignores the prefix. It stores the alias list in oData[0] in the
   * same order as the returned certificates, so index i refers to the same entry in both, which
   * getKeyByAlias relies on.
   */
  public byte[][] findAllWithPrivateKey(Object[] oData) {
    try {
      Enumeration<String> aliases = keyStore.aliases();
      ArrayList<byte[]> items = new ArrayList<byte[]>();
      ArrayList<String> existsItems = new ArrayList<String>();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        if (keyStore.isKeyEntry(alias)) {
          items.add(((X509Certificate)keyStore.getCertificate(alias)).getEncoded());
          existsItems.add(alias);
        } 
      } 
      oData[0] = existsItems;
      return items.<byte[]>toArray(new byte[items.size()][]);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } 
  }
  
  /**
   * Must follow findAllWithPrivateKey with the same oData, since iIndex selects from the alias
   * list stored there. A key read failure is printed and gives null.
   */
  public Object getKeyByAlias(Object[] oData, int iIndex) {
    String alias = (String)((ArrayList)oData[0]).get(iIndex);
    PrivateKey prk = null;
    try {
      prk = (PrivateKey)keyStore.getKey(alias, "".toCharArray());
    } catch (Exception e) {
      e.printStackTrace();
    } 
    return prk;
  }
  
  /**
   * Builds the algorithm name from the two parts, so "SHA256" and "RSA" give "SHA256WITHRSA", and
   * verifies with the certificate's public key. Any failure, including a parse error or an unknown
   * algorithm, returns false instead of throwing.
   */
  public static boolean vs(String digestAlgorithm, String encryptionAlgorithm, byte[] certificate, byte[] data, byte[] dataOverride, byte[] signature, CryptoProvider provider) {
    try {
      Signature certificateSignature;
      Certificate cert = parseCertificate(certificate, (provider != null) ? provider.provider : null);
      String algorithm = digestAlgorithm + "WITH" + encryptionAlgorithm;
      if (provider != null && provider.provider != null) {
        certificateSignature = Signature.getInstance(algorithm, provider.provider);
      } else {
        certificateSignature = Signature.getInstance(algorithm);
      } 
      certificateSignature.initVerify(cert.getPublicKey());
      // When dataOverride is given it is verified instead of data.
      certificateSignature.update((dataOverride != null) ? dataOverride : data);
      return certificateSignature.verify(signature);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } 
  }
  
  /**
   * Instances come only from create, which first makes sure keyStore is loaded.
   */
  private CryptoStore(String aliasPrefix) {
    this.aliasPrefix = aliasPrefix;
  }
  
  /**
   * Loads the store only on the first successful call, so ksPassword on later calls is unused.
   * Returns null while no store could be loaded, and a failed load is tried again on the next
   * call.
   */
  public static CryptoStore create(String aliasPrefix, String ksPassword) {
    if (keyStore == null)
      try {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        loadKeyStoreFile(ks, ksPassword);
        keyStore = ks;
      } catch (Exception e) {
        e.printStackTrace();
      }  
    return (keyStore != null) ? new CryptoStore(aliasPrefix) : null;
  }
  
  /**
   * A store with no entries deletes the file instead of writing an empty one.
   */
  public static void save(String ksPassword) {
    if (modified && keyStore != null) {
      File ksFile = new File(Utils.getDataDirectory(), "crypto.store");
      FileOutputStream out = null;
      try {
        if (keyStore.size() > 0) {
          if (!ksFile.exists())
            ksFile.createNewFile(); 
          out = new FileOutputStream(ksFile);
          keyStore.store(out, ksPassword.toCharArray());
        } else {
          ksFile.delete();
        } 
      } catch (KeyStoreException e) {
        e.printStackTrace();
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      } catch (CertificateException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (out != null)
          try {
            out.close();
          } catch (IOException iOException) {} 
      } 
      // Cleared whatever the outcome, so a failed write is not repeated until another change sets
      // modified again.
      modified = false;
    } 
  }
  
  /**
   * A missing file, or one that ends early with EOFException, leaves an empty initialized store;
   * other load errors propagate.
   */
  public static void loadKeyStoreFile(KeyStore ks, String ksPassword) throws IOException, NoSuchAlgorithmException, CertificateException {
    File ksFile = new File(Utils.getDataDirectory(), "crypto.store");
    if (!ksFile.exists()) {
      ks.load(null, null);
    } else {
      FileInputStream fis = new FileInputStream(ksFile);
      try {
        ks.load(fis, ksPassword.toCharArray());
      } catch (EOFException e) {
        // load(null, null) initializes an empty store, which KeyStore requires before any other
        // call.
        ks.load(null, null);
      } finally {
        fis.close();
      } 
    } 
  }
}
