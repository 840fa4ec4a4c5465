/*
 * Drives HTTPConnectionImpl against local test servers and checks what it reports to the engine,
 * which the shadowed Engine records as call strings such as NativeResultStatus[5, 200]. Every test
 * builds connections through request(), which gives each connection handle H and an X-Req header,
 * then calls sendRequest and reads Engine.calls. The servers return raw responses built from the
 * method, path, headers and body they receive, so status, headers, body, authentication rounds,
 * redirects, failures and TLS settings can each be checked. Engine.reset() before each test and
 * between stages keeps earlier calls out of later assertions.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;
import android.webkit.CookieManager;

import engine.Engine;
import engine.ShadowHTTPConnectionImpl;
import engine.ShadowNativeFileInputStream;
import engine.ShadowNativeFileOutputStream;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowHTTPConnectionImpl.class, ShadowNativeFileInputStream.class, ShadowNativeFileOutputStream.class })
public class HttpTest {
	// Handle passed to create; it shows up as the first value, 5, in every recorded engine call.
	static final long H = 5;
	// Filled by server handlers in the order requests arrive, then compared as a whole.
	final List<String> seen = new ArrayList<>();
	// Creation time found in the last NTLM type 3 blob, converted to Unix milliseconds by ntlm().
	long ntlmTime;

	@Before
	public void setUp() {
		Engine.reset();
	}

	static HTTPConnectionImpl request(String url, String method) {
		HTTPConnectionImpl c = HTTPConnectionImpl.create(H, url, method);
		// Each request carries this header, so handlers can show it was sent, including on
		// redirected requests.
		c.addRequestHeader("X-Req", "r1");
		return c;
	}

	@Test
	public void getAndPostReachTheEngine() throws Exception {
		// The body echoes method, X-Req and request body, so NativeWriteResult shows what arrived;
		// a GET has no body, which leaves the trailing space.
		try (NetFixtures.Server s = new NetFixtures.Server(null, (m, p, h, body) -> "HTTP/1.1 200 OK\r\nX-A: b\r\n\r\n" + m + " " + h.get("X-Req") + " " + body)) {
			request(s.url("/get"), "GET").sendRequest(null, null, false, false, null, null);
			assertEquals("[NativeResultStatus[5, 200]]", Engine.calls("NativeResultStatus").toString());
			assertTrue(Engine.calls("NativeAddResponseHeader").contains("NativeAddResponseHeader[5, X-A: b]"));
			assertEquals("[NativeWriteResult[5, GET r1 ]]", Engine.calls("NativeWriteResult").toString());

			Engine.reset();
			// Engine.data under key 9 backs the native input stream with handle 9; the length 7
			// given next matches the 7 bytes of "payload".
			Engine.data.put(9L, "payload".getBytes());
			HTTPConnectionImpl post = request(s.url("/post"), "POST");
			post.setBodyFromFile(new NativeFileInputStream(9), 7);
			post.sendRequest(null, null, false, false, null, null);
			post = request(s.url("/post"), "POST");
			post.setBody("bytes".getBytes());
			post.sendRequest(null, null, false, false, null, null);
			assertEquals("[NativeWriteResult[5, POST r1 payload], NativeWriteResult[5, POST r1 bytes]]", Engine.calls("NativeWriteResult").toString());
		}
		// Cookies live in the platform CookieManager, so clearCookies must also remove one set
		// directly there.
		CookieManager.getInstance().setCookie("http://example.test", "a=b");
		HTTPConnectionImpl.clearCookies();
		assertNull(CookieManager.getInstance().getCookie("http://example.test"));
		NativeFileOutputStream out = new NativeFileOutputStream(3);
		out.write("abc".getBytes());
		out.close();
		// The shadowed output stream keeps written bytes per handle, here 3.
		assertEquals("abc", ShadowNativeFileOutputStream.file(3).toString());
	}

	@Test
	public void basicAuthIsSentAfterTheChallenge() throws Exception {
		String expected = "Basic " + Base64.encodeToString("bob:pw".getBytes(), Base64.NO_WRAP);
		// The first request has no Authorization header and gets a 401 with a Basic challenge;
		// only the retry with the expected credentials gets 200.
		try (NetFixtures.Server s = new NetFixtures.Server(null, (m, p, h, body) -> expected.equals(h.get("Authorization"))
				? "HTTP/1.1 200 OK\r\n\r\nin" : "HTTP/1.1 401 No\r\nWWW-Authenticate: Basic realm=\"t\"\r\n\r\n")) {
			HTTPConnectionImpl c = request(s.url("/"), "GET");
			// The scheme value 1 is reported back by NativeSetEffectiveAuth once the challenge has
			// been answered.
			c.setAuth(1, 0, "bob", "pw");
			c.sendRequest(null, null, false, false, null, null);
			assertEquals("[NativeSetEffectiveAuth[5, 1]]", Engine.calls("NativeSetEffectiveAuth").toString());
			assertEquals("[NativeResultStatus[5, 200]]", Engine.calls("NativeResultStatus").toString());
		}
	}

	// Fixed server challenge, sent in the type 2 message and used again when checking the HMAC.
	static final byte[] CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };

	/** Server side of NTLM: type 1 gets a challenge, type 3 is checked against NTLMv2 with password "pw". */
	String ntlm(String auth) throws Exception {
		// A request without Authorization starts the handshake with a bare NTLM challenge.
		if (auth == null)
			return "HTTP/1.1 401 No\r\nWWW-Authenticate: NTLM\r\n\r\n";
		// Drops the 5-character "NTLM " prefix; byte 8 of the decoded message holds its type.
		byte[] msg = Base64.decode(auth.substring(5), 0);
		seen.add("type" + msg[8]);
		if (msg[8] == 1) {
			// pack builds a target info list carrying the domain "DOM" and a type 2 message around
			// it and the challenge; the client has to read both from this.
			byte[] info = HTTPConnectionImpl.pack((short) 2, (short) 6, "DOM", (short) 0, (short) 0);
			byte[] type2 = HTTPConnectionImpl.pack(22609615381091406L, 2, (short) 0, (short) 0, 48, 0x00800000, CHALLENGE, 0L,
					(short) info.length, (short) info.length, 48, info);
			return "HTTP/1.1 401 No\r\nWWW-Authenticate: NTLM " + Base64.encodeToString(type2, Base64.NO_WRAP) + "\r\n\r\n";
		}
		// A type 3 message holds length and offset pairs for the response, domain and user at
		// bytes 20, 28 and 36; field() copies each one out.
		byte[] nt = field(msg, 20), domain = field(msg, 28), user = field(msg, 36);
		// The NT hash is MD4 over the UTF-16LE password; the NTLMv2 key is HMAC-MD5 under that
		// hash over the upper-cased user followed by the domain, so "bob" and "DOM" give "BOBDOM".
		byte[] ntHash = new byte[16];
		MD4Digest md4 = new MD4Digest();
		byte[] pw = "pw".getBytes(StandardCharsets.UTF_16LE);
		md4.update(pw, 0, pw.length);
		md4.doFinal(ntHash, 0);
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(ntHash, "HmacMD5"));
		String who = new String(user, StandardCharsets.UTF_16LE).toUpperCase() + new String(domain, StandardCharsets.UTF_16LE);
		mac.init(new SecretKeySpec(mac.doFinal(who.getBytes(StandardCharsets.UTF_16LE)), "HmacMD5"));
		// The proof is HMAC-MD5 over the challenge plus everything in the response after its first
		// 16 bytes.
		mac.update(CHALLENGE);
		mac.update(nt, 16, nt.length - 16);
		seen.add(who);
		// Reads the little-endian 100 ns tick count at offset 8 of the blob, divides by 10000 to
		// get milliseconds and subtracts a fixed offset so it can be compared with the clock.
		ntlmTime = ByteBuffer.wrap(nt, 24, 8).order(ByteOrder.LITTLE_ENDIAN).getLong() / 10000 - 11644473600000L;
		// Only when the first 16 bytes of the response equal the computed proof is the request
		// accepted.
		return Arrays.equals(mac.doFinal(), Arrays.copyOf(nt, 16)) ? "HTTP/1.1 200 OK\r\n\r\nin" : "HTTP/1.1 403 Bad\r\n\r\n";
	}

	// Reads a little-endian 16-bit length at at and the low 16 bits of the offset at at+4; for
	// example bytes 06 00 at at and 40 00 at at+4 give 6 bytes starting at 64.
	static byte[] field(byte[] msg, int at) {
		int len = (msg[at] & 255) | (msg[at + 1] & 255) << 8;
		int off = (msg[at + 4] & 255) | (msg[at + 5] & 255) << 8;
		return Arrays.copyOfRange(msg, off, off + len);
	}

	@Test
	public void ntlmAnswersTheServerChallenge() throws Exception {
		try (NetFixtures.Server s = new NetFixtures.Server(null, (m, p, h, body) -> ntlm(h.get("Authorization")))) {
			HTTPConnectionImpl c = request(s.url("/"), "GET");
			// Scheme 8 makes the client run the two-round NTLM exchange with the same user and
			// password the server checks.
			c.setAuth(8, 0, "bob", "pw");
			c.sendRequest(null, null, false, false, null, null);
			assertEquals("[type1, type3, BOBDOM]", seen.toString());
			assertTrue("the blob time is the clock's", Math.abs(ShadowSystem.currentTimeMillis() - ntlmTime) < 600000);
			try {
				// pack with type 3 is not a challenge, so the NtlmChallenge constructor must throw
				// IOException.
				new NtlmChallenge(HTTPConnectionImpl.pack(22609615381091406L, 3));
				fail("only a type 2 message is a challenge");
			} catch (java.io.IOException expected) {
			}
			assertEquals("[NativeSetEffectiveAuth[5, 8]]", Engine.calls("NativeSetEffectiveAuth").toString());
			assertEquals("[NativeResultStatus[5, 200]]", Engine.calls("NativeResultStatus").toString());
		}
	}

	@Test
	public void redirectsAreFollowedUpToTheLimit() throws Exception {
		try (NetFixtures.Server s = new NetFixtures.Server(null, (m, p, h, body) -> {
			seen.add(m + p + h.get("X-Req"));
			// /a redirects with an absolute Location built from the Host header's port, /b with a
			// relative one, so both forms are followed.
			return p.equals("/a") ? "HTTP/1.1 302 Moved\r\nLocation: http://127.0.0.1:" + h.get("Host").split(":")[1] + "/b\r\n\r\n"
					: p.equals("/b") ? "HTTP/1.1 302 Moved\r\nLocation: /c\r\n\r\n" : "HTTP/1.1 200 OK\r\n\r\nend";
		})) {
			HTTPConnectionImpl c = request(s.url("/a"), "GET");
			// Two redirects are allowed, so /a to /b to /c is followed and the final 200 is
			// reported.
			c.setRedirectsNum(2);
			c.sendRequest(null, null, false, false, null, null);
			assertEquals("[GET/ar1, GET/br1, GET/cr1]", seen.toString());
			assertEquals("[NativeResultStatus[5, 200]]", Engine.calls("NativeResultStatus").toString());

			seen.clear();
			Engine.reset();
			c = request(s.url("/a"), "GET");
			// With one allowed, the 302 from /b is not followed and becomes the reported status.
			c.setRedirectsNum(1);
			c.sendRequest(null, null, false, false, null, null);
			assertEquals("[GET/ar1, GET/br1]", seen.toString());
			assertEquals("[NativeResultStatus[5, 302]]", Engine.calls("NativeResultStatus").toString());
		}
	}

	@Test
	public void failuresReportCurlCodes() throws Exception {
		// Binding and closing a free port leaves nothing listening, so the connection is refused,
		// reported with curl code 7.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		request("http://127.0.0.1:" + port + "/", "GET").sendRequest(null, null, false, false, null, null);
		assertTrue(Engine.calls("NativeError").get(0), Engine.calls("NativeError").get(0).startsWith("NativeError[5, 7,"));

		Engine.reset();
		try (NetFixtures.Server s = new NetFixtures.Server(null, (m, p, h, body) -> {
			// The handler sleeps far beyond the 300 ms timeout set below, which is reported with
			// code 28.
			Thread.sleep(2000);
			return "HTTP/1.1 200 OK\r\n\r\n";
		})) {
			HTTPConnectionImpl c = request(s.url("/"), "GET");
			c.setTimeout(300);
			c.sendRequest(null, null, false, false, null, null);
			assertTrue(Engine.calls("NativeError").get(0).startsWith("NativeError[5, 28,"));
		}
	}

	@Test
	public void httpsFollowsTheTlsSettings() throws Exception {
		NetFixtures.store("srv", "CN=localhost", "san=ip:127.0.0.1");
		NetFixtures.store("cli", "CN=cli");
		try (NetFixtures.Server s = new NetFixtures.Server("srv", (m, p, h, body) -> "HTTP/1.1 200 OK\r\n\r\nsecure")) {
			byte[][] trusted = { NetFixtures.cert("srv") };
			// Cleared so the size check counts only entries from this test.
			HTTPConnectionImpl.sslSettingsCache.clear();
			request(s.url("/"), "GET").sendRequest(null, null, false, false, trusted, null);
			request(s.url("/"), "GET").sendRequest(null, null, false, false, trusted, null);
			assertEquals("[NativeResultStatus[5, 200], NativeResultStatus[5, 200]]", Engine.calls("NativeResultStatus").toString());
			assertEquals("the same settings share one cached entry", 1, HTTPConnectionImpl.sslSettingsCache.size());

			Engine.reset();
			// The fourth argument true with no trusted certificates still rejects the server's
			// certificate with code 60.
			request(s.url("/"), "GET").sendRequest(null, null, false, true, null, null);
			assertTrue(Engine.calls.toString(), Engine.calls("NativeError").get(0).startsWith("NativeError[5, 60,"));
			Engine.reset();
			request(s.url("/"), "GET").sendRequest(null, null, false, false, null, null);
			assertTrue("an unknown server is refused by default", Engine.calls("NativeError").get(0).startsWith("NativeError[5, 60,"));

			Engine.reset();
			byte[][] other = { NetFixtures.cert("cli") };
			// The first request trusts the server through the sixth list and succeeds; the second
			// has only the other list, fails, and shows a cached entry for a different set is not
			// reused.
			request(s.url("/"), "GET").sendRequest(null, null, false, false, other, trusted);
			request(s.url("/"), "GET").sendRequest(null, null, false, false, other, null);
			assertEquals("[NativeResultStatus[5, 200]]", Engine.calls("NativeResultStatus").toString());
			assertTrue("other fingerprints are not served from the cache", Engine.calls("NativeError").get(0).startsWith("NativeError[5, 60,"));

			Engine.reset();
			// With the client key store and its password, the server sees CN=cli and the engine is
			// asked once to choose a certificate.
			request(s.url("/"), "GET").sendRequest(NetFixtures.bytes("cli"), "secret", false, false, trusted, null);
			assertEquals("[NativeResultStatus[5, 200]]", Engine.calls("NativeResultStatus").toString());
			assertEquals("[CN=cli]", s.clientCerts.toString());
			assertEquals(1, Engine.calls("NativeChooseClientCertificate").size());
		}
		NetFixtures.store("far", "CN=far");
		try (NetFixtures.Server s = new NetFixtures.Server("far", (m, p, h, body) -> "HTTP/1.1 200 OK\r\n\r\nsecure")) {
			byte[][] far = { NetFixtures.cert("far") };
			Engine.reset();
			request(s.url("/"), "GET").sendRequest(null, null, false, false, far, null);
			assertTrue("own certificates keep the host name check", Engine.calls("NativeResultStatus").isEmpty());
			request(s.url("/"), "GET").sendRequest(null, null, false, true, far, null);
			assertEquals("[NativeResultStatus[5, 200]]", Engine.calls("NativeResultStatus").toString());
		}
	}
}
