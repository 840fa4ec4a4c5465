/*
 * Runs one HTTP or HTTPS request on behalf of native code, identified by nativeHandle, and reports
 * the outcome back through the native callbacks. The caller constructs an instance, which opens
 * the connection at once, and sets headers, auth, redirect count, timeout and body with the
 * setters. It then calls sendRequest, which loops over applying settings, adding auth, configuring
 * TLS, writing the body and reading the status. That loop retries I/O failures, answers 401
 * challenges (Basic, or NTLM messages under NTLM or Negotiate) and follows 301/302 redirects, then
 * delivers status, headers and body in that order. Failures reach NativeError as a numeric code
 * chosen by handleException. The transfer buffer and the TLS socket-factory cache are static and
 * shared by all instances, and sendRequest disconnects at the end, so each instance serves one
 * request.
 */
package com.app.mobile;

import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

public class HTTPConnectionImpl {
    /**
     * Passed to every per-request native callback so the native side can tell which request a
     * result belongs to.
     */
    public final long nativeHandle;
    /**
     * Replaced by a fresh connection on every retry, auth round and redirect through reopen. It is
     * null after sendRequest ends or when the constructor failed to open it, and every setter and
     * sendRequest then does nothing.
     */
    public HttpURLConnection connection;
    /**
     * Rewound with reset() by reopen before each resend, so a body can be sent more than once
     * across auth rounds and redirects.
     */
    public InputStream requestBody;
    /**
     * Zero disables redirect following. A negative value is never decremented by handleRedirect,
     * so redirects are then followed without limit.
     */
    public int redirectsLeft;
    /**
     * Bitmask of schemes allowed for 401 handling: bit 1 is Basic, the bits in 132 are Negotiate
     * and the bits in 72 are NTLM. Zero makes every 401 final.
     */
    public int authFlags;
    /**
     * Zero means no scheme picked yet. 1 means Basic, and any other value holds the masked
     * authFlags bits of the picked NTLM or Negotiate scheme.
     */
    public int authScheme;
    /**
     * Milliseconds used for both the connect and the read timeout. Zero or negative becomes
     * 1000000 in applyRequestSettings.
     */
    public int timeout;
    public String user;
    public String password;
    public final String method;
    /**
     * Flat list of alternating name and value entries, read in pairs by applyRequestSettings.
     */
    public final ArrayList<String> headers = new ArrayList<>(10);
    /**
     * Installed on a connection only when sendRequest is called with allowBadHosts set.
     */
    public final static AcceptAllHostnameVerifier defaultHostnameVerifier = new AcceptAllHostnameVerifier();
    /**
     * Held around every use of transferBuffer, so body transfers of all instances run one at a
     * time.
     */
    public final static Object lock = new Object();
    public final static byte[] transferBuffer = new byte[10000];
    /**
     * TLS configurations keyed by a Base64 MD5 digest of the TLS arguments. Entries unused for
     * more than 30 minutes are dropped on each applyTlsSettings call.
     */
    public final static ConcurrentHashMap<String, ClientCertConfig> sslSettingsCache = new ConcurrentHashMap<>();

    public static native int NativeChooseClientCertificate(long nativeHandle, byte[][] certs);

    /**
     * buildNtlmAuthenticate passes the UTF-16LE password bytes and a 16-byte output array that
     * receives the digest.
     */
    public static native void NativeCalcMD4(byte[] in, byte[] out);

    public static native void NativeAddResponseHeader(long nativeHandle, String header);

    public static native void NativeResultStatus(long nativeHandle, int status);

    /**
     * A false return ends the body read loop in readResponseBody early.
     */
    public static native boolean NativeWriteResult(long nativeHandle, byte[] data, int recved);

    public static native void NativeSetEffectiveAuth(long nativeHandle, int authFlags);

    /**
     * err is one of the codes chosen in handleException.
     */
    public static native void NativeError(long nativeHandle, String msg, int err);

    /**
     * Little-endian 32-bit read from two 16-bit halves. For example, bytes 01 00 02 00 give
     * 0x00020001.
     */
    public static int readInt(ByteArrayInputStream stream) throws IOException {
        int value = readShort(stream);
        value |= (readShort(stream) << 16);
        return value;
    }

    /**
     * Writes the low 16 bits first, matching readInt.
     */
    public static void writeInt(ByteArrayOutputStream stream, int value) throws IOException {
        writeShort(stream, (short) (value & 65535));
        writeShort(stream, (short) ((value >> 16) & 65535));
    }

    /**
     * Each half is masked with 0xFFFFFFFF so a negative int does not sign-extend into the upper 32
     * bits.
     */
    public static long readLong(ByteArrayInputStream stream) throws IOException {
        long value = readInt(stream) & 4294967295L;
        value |= (readInt(stream) & 4294967295L) << 32;
        return value;
    }

    /**
     * Only the low 16 bits are written, low byte first. For example, 0x1234 becomes 34 12.
     */
    public static void writeShort(ByteArrayOutputStream stream, int value) throws IOException {
        stream.write(value & 255);
        stream.write((value >> 8) & 255);
    }

    /**
     * Throws a message-less IOException if the stream ends before both bytes are read.
     */
    public static int readShort(ByteArrayInputStream stream) throws IOException {
        int lowByte = stream.read();
        int highByte = stream.read();
        if (lowByte == -1 || highByte == -1) {
            throw new IOException();
        } else {
            return lowByte | (highByte << 8);
        }
    }

    // Writes the values in little-endian order, strings as UTF-16LE.
    public static byte[] pack(Object... data) {
        // Each Short takes 2 bytes, each Integer 4 and each Long 8, while byte arrays are copied
        // raw. Callers choose field widths through the boxed type, for example Integer.valueOf on
        // a byte value.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            for (Object aData : data) {
                if (aData instanceof byte[]) {
                    stream.write((byte[]) aData);
                } else if (aData instanceof Short) {
                    writeShort(stream, (Short) aData);
                } else if (aData instanceof Integer) {
                    writeInt(stream, (Integer) aData);
                } else if (aData instanceof Long) {
                    // Low 32 bits are written first, then the high 32 bits.
                    writeInt(stream, (int) (((Long) aData) & 4294967295L));
                    writeInt(stream, (int) ((((Long) aData) >> 32) & 4294967295L));
                } else {
                    // Any other type, null included since instanceof is false for it, ends packing
                    // with a RuntimeException.
                    if (!(aData instanceof String)) {
                        throw new RuntimeException();
                    }

                    stream.write(((String) aData).getBytes(StandardCharsets.UTF_16LE));
                }
            }

            // ByteArrayOutputStream does not fail on write or close; the catch only meets the
            // checked IOException that these write methods declare.
            stream.close();
        } catch (IOException e) {
        }

        return stream.toByteArray();
    }

    public final void handleException(Exception e) {
        // Falls back from the localized message to the plain message and then to toString(), so
        // NativeError always gets a non-null text.
        String msg = e.getLocalizedMessage();
        if (msg == null) {
            msg = e.getMessage();
            if (msg == null) {
                msg = e.toString();
            }
        }

        byte err = 90;
        // SocketTimeoutException is a subclass of InterruptedIOException, so timeouts rethrown by
        // sendRequest are reported as 28.
        if (!(e instanceof InterruptedIOException)) {
            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                err = 7;
            } else if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException) {
                err = 60;
            }
        } else {
            err = 28;
        }

        NativeError(this.nativeHandle, msg, err);
    }

    public final void reopen(String url, boolean oldredirected) throws IOException {
        // A true argument means the old response is read to the end and closed before
        // disconnecting. sendRequest passes false after an I/O failure, when there is no response
        // to drain.
        if (oldredirected) {
            // Drain the previous response so the connection can be reused
            InputStream input = null;
            int redirected = this.connection.getResponseCode();

            try {
                try {
                    input = this.connection.getInputStream();
                } catch (IOException e) {
                    // For a 2xx status a failing input stream is simply skipped. For other
                    // statuses the error stream holds the body, and it may be null.
                    if (redirected < 200 || redirected >= 300) {
                        input = this.connection.getErrorStream();
                    }
                }
                if (input != null) {
                    synchronized (lock) {
                        while (input.read(transferBuffer) != -1) {
                        }
                    }
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // The new connection carries none of the earlier settings. sendRequest's loop reapplies
        // method, timeouts, headers, auth and TLS before the next send.
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }

        this.openConnection(url);
        if (this.requestBody != null) {
            this.connection.setDoOutput(true);
            // Rewinds the body to its start so the whole body is sent again.
            this.requestBody.reset();
            // For a ByteArrayInputStream, available() after reset is the full length. A 2048-byte
            // body gets fixed-length mode with 2048, while a 500-byte one keeps the connection's
            // default body handling.
            long avail = this.requestBody.available();
            if (avail >= 1024L) {
                this.connection.setFixedLengthStreamingMode(avail);
            }
        }
    }

    public final void reopenCurrent(boolean oldredirected) throws IOException {
        // Reconnects to the URL of the current connection, which may already be a redirect target.
        this.reopen(this.connection.getURL().toString(), oldredirected);
    }

    public final boolean handleRedirect() throws IOException {
        // Only 301 and 302 are followed; any other status, including other 3xx codes, goes back to
        // the caller as the final response.
        if (this.redirectsLeft != 0) {
            int respcode = this.connection.getResponseCode();
            if (respcode == HttpURLConnection.HTTP_MOVED_PERM || respcode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = this.connection.getHeaderField("Location");
                if (location != null && location.length() > 0) {
                    this.reopen(new URL(this.connection.getURL(), location).toString(), true);
                    if (this.redirectsLeft > 0) {
                        --this.redirectsLeft;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public final boolean handleAuthChallenge(Object[] ntlmcred) throws IOException {
        // Returns true when a new connection is open and sendRequest must resend; false means the
        // current response is final. ntlmcred[0] carries state across rounds: null before any
        // challenge, this instance once Basic has been tried, or the parsed NtlmChallenge for the
        // NTLM authenticate step.
        if (this.connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && this.authFlags != 0) {
            boolean schemeChosen;
            if (this.authScheme == 0) {
                // Pick the first offered scheme that is enabled in authFlags
                List<String> offered = this.connection.getHeaderFields().get("WWW-Authenticate");
                if (offered != null) {
                    for (String header : offered) {
                        // Keeps only the scheme token, so NTLM TlRM... becomes NTLM.
                        int spaceIndex = header.indexOf(' ');
                        if (spaceIndex >= 0) {
                            header = header.substring(0, spaceIndex);
                        }

                        int scheme;
                        // scheme keeps only the matching bits of authFlags, and those bits become
                        // authScheme.
                        if ((header.equals("Negotiate") && (scheme = this.authFlags & 132) != 0)
                                || (header.equals("NTLM") && (scheme = this.authFlags & 72) != 0)) {
                            this.authScheme = scheme;
                            NativeSetEffectiveAuth(this.nativeHandle, scheme);
                            break;
                        }

                        if (header.equals("Basic") && (this.authFlags & 1) != 0) {
                            this.authScheme = 1;
                            NativeSetEffectiveAuth(this.nativeHandle, 1);
                            break;
                        }
                    }
                }
                // Set even when no offered scheme matched; authScheme then stays 0 and the 401 is
                // returned as final.
                schemeChosen = true;
            } else {
                schemeChosen = false;
            }

            // Without a scheme or a non-empty user the 401 is final.
            if (this.authScheme != 0 && this.user != null && !this.user.isEmpty()) {
                if (this.authScheme == 1) {
                    // Basic gets exactly one retry after being picked from the challenge. A later
                    // 401, or a 401 when Basic was preset through setAuth, returns false and ends
                    // the exchange.
                    if (schemeChosen && ntlmcred[0] == null) {
                        this.reopenCurrent(true);
                        ntlmcred[0] = this;
                        return true;
                    }

                    ntlmcred[0] = this;
                    return false;
                }

                // First NTLM or Negotiate round: resend so addAuthHeader sends the initial
                // negotiate message.
                if (schemeChosen) {
                    this.reopenCurrent(true);
                    return true;
                }

                // Later round: the Base64 text after the first space of the first challenge header
                // containing a space is decoded as the server's NTLM challenge. The resend then
                // carries the authenticate message from buildNtlmAuthenticate.
                List challenges = (List) this.connection.getHeaderFields().get("WWW-Authenticate");
                if (challenges != null) {
                    Iterator iterator = challenges.iterator();

                    while (iterator.hasNext()) {
                        String header = (String) iterator.next();
                        int index = header.indexOf(' ');
                        if (index != -1) {
                            byte[] decoded = Base64.decode(header.substring(index + 1), Base64.DEFAULT);
                            ntlmcred[0] = new NtlmChallenge(decoded);
                            this.reopenCurrent(true);
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    // Builds the NTLMv2 authenticate message answering the server challenge.
    public final byte[] buildNtlmAuthenticate(NtlmChallenge ntlmcred) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        SecureRandom random = new SecureRandom();
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        String username = this.user;
        String domain = (String) ntlmcred.values.getEntry(2);
        int index = username.indexOf('\\');
        if (index != -1) {
            domain = username.substring(0, index).toUpperCase();
            username = username.substring(index + 1);
        } else if ((index = username.lastIndexOf('@')) != -1) {
            domain = username.substring(index + 1).toUpperCase();
            username = username.substring(0, index);
        }

        byte[] md4 = new byte[16];
        NativeCalcMD4(this.password.getBytes(StandardCharsets.UTF_16LE), md4);
        // The HMAC-MD5 key is the MD4 of the password. Its result over the uppercased user name
        // plus domain becomes the key for the later HMACs.
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(md4, mac.getAlgorithm()));
        byte[] usernamehash = mac.doFinal((username.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
        mac.init(new SecretKeySpec(usernamehash, mac.getAlgorithm()));
        // 100 ns intervals since 1601-01-01
        long timestamp = 10000L * (System.currentTimeMillis() + 11644473600000L);
        // Target-info fields are taken from challenge entries 1 to 5 and 7 by key number. Entry 7
        // defaults to 0L so it is always present.
        Object[] enumDictionary = new Object[]{null, ntlmcred.values.getEntry(1), ntlmcred.values.getEntry(2), ntlmcred.values.getEntry(3), ntlmcred.values.getEntry(4), ntlmcred.values.getEntry(5), null, null, null, null, null};
        Object ntlmtargetinfo = ntlmcred.values.entries[7];
        if (ntlmtargetinfo == null) {
            ntlmtargetinfo = 0L;
        }

        enumDictionary[7] = ntlmtargetinfo;
        ByteArrayOutputStream table = new ByteArrayOutputStream();

        // Each non-null field is written as a 16-bit key, a 16-bit byte length and the value.
        // Strings are UTF-16LE, and key 7 is an 8-byte little-endian long.
        for (int key = 0; key < enumDictionary.length; ++key) {
            if (enumDictionary[key] != null) {
                writeShort(table, key);
                switch (key) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                        byte[] enumValue = ((String) enumDictionary[key]).getBytes(StandardCharsets.UTF_16LE);
                        writeShort(table, enumValue.length);
                        table.write(enumValue);
                        break;
                    case 6:
                        writeShort(table, 4);
                        writeInt(table, (int) enumDictionary[key]);
                        break;
                    case 7:
                        writeShort(table, 8);
                        long longValue = (Long) enumDictionary[key];
                        writeInt(table, (int) (longValue & 4294967295L));
                        writeInt(table, (int) ((longValue >> 32) & 4294967295L));
                        break;
                    case 8:
                    case 10:
                        byte[] value = (byte[]) enumDictionary[key];
                        writeShort(table, value.length);
                        table.write((byte[]) enumDictionary[key]);
                }
            }
        }

        // Four zero bytes end the list as key 0 with length 0.
        writeInt(table, 0);
        table.close();
        byte[] targetInfo = table.toByteArray();
        // The blob is 4+4+8+8+4 bytes of fixed fields, then the target info, then 4 zero bytes.
        byte[] blob = pack(257, 0, timestamp, nonce, 0, targetInfo, 0);
        // The proof is the HMAC of the server challenge followed by the blob, and the blob is
        // appended to it for the second response field.
        usernamehash = mac.doFinal(pack(ntlmcred.challenge, blob));
        byte[] hashconcat = pack(usernamehash, blob);
        // reset() keeps the current key, so this HMAC also uses the user-and-domain-derived key.
        // It is taken over challenge plus nonce, giving 16 bytes, and the nonce is appended to
        // make a 24-byte first response field.
        mac.reset();
        byte[] ntresponse = mac.doFinal(pack(ntlmcred.challenge, nonce));
        byte[] lmresponse = pack(ntresponse, nonce);
        short messageType = 3;
        short lmLength = (short) lmresponse.length;
        short lmMaxLength = (short) lmresponse.length;
        // The fixed header is 64 bytes: 8 leading bytes, 4 for the type, five 8-byte
        // length-length-offset descriptors, 8 zero bytes and a 4-byte flags value. Payloads
        // therefore start at 64.
        byte lmOffset = 64;
        short ntLength = (short) hashconcat.length;
        short ntMaxLength = (short) hashconcat.length;
        // Payloads follow in order: first response, second response, domain, user, workstation.
        // For example, a 24-byte first response puts the second at offset 88. Lengths are stored
        // as 16 bits.
        int ntOffset = lmresponse.length + lmOffset;
        byte[] domainByte = domain.getBytes(StandardCharsets.UTF_16LE);
        short domainLength = (short) domainByte.length;
        short domainMaxLength = (short) domainByte.length;
        int domainOffset = ntOffset + hashconcat.length;
        byte[] userByte = username.getBytes(StandardCharsets.UTF_16LE);
        short userLength = (short) userByte.length;
        short userMaxLength = (short) userByte.length;
        int userOffset = domainOffset + domainByte.length;
        String workstation = "WORKSTATION";
        byte[] workstationByte = workstation.getBytes(StandardCharsets.UTF_16LE);
        short workstationLength = (short) workstationByte.length;
        short workstationMaxLength = (short) workstationByte.length;
        int workstationOffset = userOffset + userByte.length;
        return pack(22609615381091406L, Integer.valueOf(messageType), Short.valueOf(lmLength), Short.valueOf(lmMaxLength), Integer.valueOf(lmOffset), Short.valueOf(ntLength), Short.valueOf(ntMaxLength), Integer.valueOf(ntOffset), Short.valueOf(domainLength), Short.valueOf(domainMaxLength), Integer.valueOf(domainOffset), Short.valueOf(userLength), Short.valueOf(userMaxLength), Integer.valueOf(userOffset), Short.valueOf(workstationLength), Short.valueOf(workstationMaxLength), Integer.valueOf(workstationOffset), 0L, 557573, lmresponse, hashconcat, domainByte, userByte, workstationByte);
    }

    public final void openConnection(String location) throws IOException {
        // new URL throws for a malformed address, and the cast fails for a scheme whose connection
        // is not HTTP.
        this.connection = (HttpURLConnection) (new URL(location)).openConnection();
        this.connection.setDefaultUseCaches(false);
        this.connection.setUseCaches(false);
        // Automatic redirects are off so handleRedirect alone follows them and counts them against
        // redirectsLeft.
        this.connection.setInstanceFollowRedirects(false);
        this.connection.setDoInput(true);
    }

    public final void addAuthHeader(Object[] ntlmcred) {
        // Adds nothing until a user is set and a scheme is chosen, so the first request normally
        // goes out unauthenticated and the 401 picks the scheme.
        if (this.user != null && !this.user.isEmpty() && this.authScheme != 0) {
            String password = this.password != null ? this.password : "";
            if (this.authScheme == 1) {
                String basicCredentials = this.user + ":" + password;
                // getBytes() uses the platform default charset for the user:password text.
                basicCredentials = Base64.encodeToString(basicCredentials.getBytes(), Base64.NO_WRAP);
                this.connection.addRequestProperty("Authorization", "Basic " + basicCredentials);
            } else if ((this.authScheme & 204) != 0) {
                String scheme = (this.authScheme & 132) != 0 ? "Negotiate" : "NTLM";

                try {
                    byte[] message;
                    if (ntlmcred[0] == null) {
                        // With no challenge yet, a fixed 32-byte negotiate message is sent: 8
                        // leading bytes, type 1, a 4-byte flags value and two empty 8-byte
                        // descriptors.
                        message = pack(22609615381091406L, 1, 557575, 0L, 0L);
                    } else {
                        message = this.buildNtlmAuthenticate((NtlmChallenge) ntlmcred[0]);
                    }

                    String base64Credentials = Base64.encodeToString(message, Base64.NO_WRAP);
                    this.connection.addRequestProperty("Authorization", scheme + " " + base64Credentials);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public final ClientCertConfig applyTlsSettings(byte[] clientCert, String certAlias, boolean symbian, boolean allowBadHosts, byte[][] sslCerts, byte[][] sslFingerprints) throws Exception {
        ClientCertConfig sslconfig = null;
        // Plain HTTP connections get no TLS setup and null is returned.
        if (this.connection instanceof HttpsURLConnection) {
            // Socket factories are cached by a digest of the TLS settings
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (clientCert != null) {
                digest.update(clientCert);
            }

            if (certAlias != null) {
                digest.update(certAlias.getBytes(StandardCharsets.UTF_8));
            }

            // Booleans are hashed as single bytes so settings that differ only in a flag get
            // distinct keys.
            digest.update((byte) (symbian ? 1 : 0));
            digest.update((byte) (allowBadHosts ? 1 : 0));
            if (sslCerts != null) {
                byte[][] certs = sslCerts;
                int count = sslCerts.length;

                for (int idx = 0; idx < count; ++idx) {
                    byte[] cert = certs[idx];
                    if (cert != null) {
                        digest.update(cert);
                    }
                }
            }

            if (sslFingerprints != null) {
                // The marker byte makes a fingerprint list hash differently from having no
                // fingerprint list.
                digest.update((byte) 2);
                for (byte[] cert : sslFingerprints) {
                    if (cert != null) {
                        digest.update(cert);
                    }
                }
            }

            String key = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
            sslconfig = sslSettingsCache.get(key);
            // On a cache miss a new SSLContext is built from the client-certificate key manager
            // and trust manager, and its socket factory is stored for reuse by later requests with
            // identical settings.
            if (sslconfig == null) {
                sslconfig = new ClientCertConfig();
                if (allowBadHosts) {
                    sslconfig.hostnameVerifier = defaultHostnameVerifier;
                }

                SSLContext sslContext = SSLContext.getInstance("TLS");
                ClientCertKeyManager keyManager = new ClientCertKeyManager(clientCert, certAlias, symbian, sslconfig);
                sslContext.init(new KeyManager[]{keyManager}, new TrustManager[]{new LenientTrustManager(sslFingerprints, sslCerts, true, keyManager.keyStore)}, null);
                sslconfig.socketFactory = sslContext.getSocketFactory();
                sslSettingsCache.put(key, sslconfig);
            }

            // The current entry's time is refreshed before pruning, so it is never the one
            // removed. Entries idle for more than 1800000 ms, which is 30 minutes, are dropped.
            long now = System.currentTimeMillis();
            sslconfig.lastUsed = now;
            Iterator iterator = sslSettingsCache.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ClientCertConfig config = (ClientCertConfig) entry.getValue();
                if (now - config.lastUsed > 1800000L) {
                    iterator.remove();
                }
            }

            HttpsURLConnection httpsConnection = (HttpsURLConnection) this.connection;
            // Without allowBadHosts the connection keeps its default hostname verifier.
            if (sslconfig.hostnameVerifier != null) {
                httpsConnection.setHostnameVerifier(sslconfig.hostnameVerifier);
            }

            httpsConnection.setSSLSocketFactory(sslconfig.socketFactory);
        }

        return sslconfig;
    }

    public final void readResponseBody(int respcode) throws IOException {
        InputStream input = null;

        try {
            try {
                // getInputStream throws for error statuses, and the error stream then supplies the
                // body. A 2xx failure is rethrown to sendRequest.
                input = this.connection.getInputStream();
            } catch (IOException e) {
                if (respcode >= 200 && respcode < 300) {
                    throw e;
                }
                input = this.connection.getErrorStream();
            }

            synchronized (lock) {
                int recved = 0;

                // Each chunk of up to 10000 bytes is passed on until end of stream or until the
                // native side returns false. A null error stream delivers no body.
                while (input != null && (recved = input.read(transferBuffer)) != -1 && NativeWriteResult(this.nativeHandle, transferBuffer, recved)) {
                }
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }

        }

    }

    public final void applyRequestSettings() throws ProtocolException {
        // Must run on each fresh connection before it connects; setRequestMethod throws
        // ProtocolException for an unknown method.
        this.connection.setRequestMethod(this.method);
        // For example, timeout 0 becomes 1000000 ms and timeout 5000 stays 5000 ms.
        this.connection.setConnectTimeout(this.timeout <= 0 ? 1000000 : this.timeout);
        this.connection.setReadTimeout(this.timeout <= 0 ? 1000000 : this.timeout);
        if (this.headers.size() > 0) {
            // Reads name and value pairs, so the list is expected to have an even size.
            // addRequestProperty keeps repeated names as separate values.
            for (int i = 0; i < this.headers.size(); i += 2) {
                this.connection.addRequestProperty(this.headers.get(i), this.headers.get(i + 1));
            }
        }
    }

    public final void addResponseHeaders() {
        // Each value is sent as its own name: value line, so a header with two values produces two
        // callbacks.
        Map response = this.connection.getHeaderFields();
        if (response.size() > 0) {
            Iterator names = response.keySet().iterator();

            while (names.hasNext()) {
                String name = (String) names.next();
                List values = (List) response.get(name);
                if (values != null) {
                    Iterator valueIterator = values.iterator();

                    while (valueIterator.hasNext()) {
                        String value = (String) valueIterator.next();
                        String header = name + ": " + value;
                        NativeAddResponseHeader(this.nativeHandle, header);
                    }
                }
            }
        }
    }

    public final void writeRequestBody() throws IOException {
        // Writes only when a body was set and output is enabled. The body is read from its current
        // position, which reopen resets to the start.
        if (this.requestBody != null && this.connection.getDoOutput()) {
            // try-with-resources closes the output stream after the flush.
            try (OutputStream stream = this.connection.getOutputStream()) {
                synchronized (lock) {
                    int len = 0;

                    while ((len = this.requestBody.read(transferBuffer)) != -1) {
                        stream.write(transferBuffer, 0, len);
                    }

                    stream.flush();
                }
            }
        }
    }

    /**
     * Same as calling the constructor.
     */
    public static HTTPConnectionImpl create(long nativeHandle, String url, String method) {
        return new HTTPConnectionImpl(nativeHandle, url, method);
    }

    public HTTPConnectionImpl(long nativeHandle, String url, String method) {
        this.nativeHandle = nativeHandle;
        this.method = method;

        // The connection opens at construction. A failure is reported through NativeError right
        // away and leaves connection null.
        try {
            this.openConnection(url);
        } catch (Exception e) {
            this.handleException(e);
        }

    }

    public static void clearCookies() {
        // On API 22 and later the removal is asynchronous with a callback and then flushed; older
        // versions wrap the removal in a CookieSyncManager sync.
        if (Build.VERSION.SDK_INT >= 22) {
            try {
                CookieManager cm = CookieManager.getInstance();
                CookieRemovalCallback cb = new CookieRemovalCallback();
                cm.removeAllCookies(cb);
                cm.flush();
            } catch (Throwable e) {
            }
        } else {
            // Creating the sync manager uses App.sActivity as its context.
            CookieSyncManager csm = CookieSyncManager.createInstance(App.sActivity);
            csm.startSync();

            try {
                CookieManager cm = CookieManager.getInstance();
                cm.removeAllCookie();
                cm.removeSessionCookie();
            } catch (Throwable e) {
            }

            csm.stopSync();
            csm.sync();
        }

    }

    public void addRequestHeader(String key, String value) {
        // Stored as two consecutive entries; duplicates are kept and all are sent.
        this.headers.add(key);
        this.headers.add(value);
    }

    /**
     * A non-zero authScheme skips scheme selection from WWW-Authenticate, so addAuthHeader sends
     * credentials on the very first request.
     */
    public void setAuth(int authFlags, int authScheme, String user, String password) {
        this.authFlags = authFlags;
        this.authScheme = authScheme;
        this.user = user;
        this.password = password;
    }

    public void setRedirectsNum(int count) {
        this.redirectsLeft = count;
    }

    public void setTimeout(int millis) {
        this.timeout = millis;
    }

    public void setBody(byte[] array) {
        // A null array, or a connection that failed to open, leaves the request without a body.
        // For example, 1024 bytes or more switches to fixed-length streaming with the array
        // length.
        if (this.connection != null && array != null) {
            this.requestBody = new ByteArrayInputStream(array);
            this.connection.setDoOutput(true);
            long avail = array.length;
            if (avail >= 1024L) {
                this.connection.setFixedLengthStreamingMode(avail);
            }

        }
    }

    /**
     * contentLength only decides the streaming mode here. A later reopen recomputes it from the
     * stream's available() after reset.
     */
    public void setBodyFromFile(NativeFileInputStream fileStream, long contentLength) {
        if (this.connection != null) {
            this.requestBody = fileStream;
            this.connection.setDoOutput(true);
            if (contentLength >= 1024L) {
                this.connection.setFixedLengthStreamingMode(contentLength);
            }

        }
    }

    public void sendRequest(byte[] clientCert, String certAlias, boolean symbian, boolean allowBadHosts, byte[][] sslCerts, byte[][] sslFingerprints) {
        if (this.connection != null) {
            ClientCertConfig sslconfig = null;

            try {
                // A redirect starts over with fresh credentials and retry count
                redirect:
                while (true) {
                    int retries = 0;
                    Object[] ntlmcred = new Object[]{null};

                    while (true) {
                        this.applyRequestSettings();
                        this.addAuthHeader(ntlmcred);
                        // TLS setup must come before the body write and the status read, because
                        // those open the connection and the socket factory must already be
                        // installed.
                        sslconfig = this.applyTlsSettings(clientCert, certAlias, symbian, allowBadHosts, sslCerts, sslFingerprints);
                        long nativeHandle = this.nativeHandle;
                        if (sslconfig != null) {
                            sslconfig.nativeHandle = nativeHandle;
                        }

                        this.writeRequestBody();

                        boolean failed = false;
                        try {
                            // Reading the status sends the request if needed. Connect failures and
                            // timeouts end the request at once, while other I/O errors are
                            // retried.
                            this.connection.getResponseCode();
                        } catch (ConnectException e) {
                            throw e;
                        } catch (SocketTimeoutException e) {
                            throw e;
                        } catch (IOException e) {
                            // retries counts failures already retried, so the fourth failed
                            // attempt is the one rethrown.
                            if (retries == 3) {
                                throw e;
                            }

                            failed = true;
                        }

                        if (failed) {
                            ++retries;
                            // No response to drain after a failure, so the connection is simply
                            // replaced.
                            this.reopenCurrent(false);
                        } else if (!this.handleAuthChallenge(ntlmcred)) {
                            if (this.handleRedirect()) {
                                continue redirect;
                            }

                            // The native side receives status first, then every header, then the
                            // body.
                            int status = this.connection.getResponseCode();
                            NativeResultStatus(nativeHandle, status);
                            this.addResponseHeaders();
                            this.readResponseBody(status);
                            break redirect;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including the final retry, redirect or auth errors, is reported
                // through NativeError instead of being thrown.
                this.handleException(e);
            } finally {
                if (sslconfig != null) {
                    // The cached config may be reused by later requests, so its handle is cleared
                    // once this request ends.
                    sslconfig.nativeHandle = 0L;
                }

                if (this.connection != null) {
                    // Disconnecting and clearing connection makes later setter or sendRequest
                    // calls on this instance do nothing.
                    this.connection.disconnect();
                    this.connection = null;
                }

            }

        }
    }
}
