/*
 * Checks that WebSocketClientConnection reports open, message, binary, close and error events to
 * the engine, and that SimpleSSLSocket sends and reads over TLS. Every server is local and bound
 * to a free port. Callbacks arrive on other threads, so tests poll the recorded engine calls with
 * await rather than reading them at once. For wss, a blocking TLS front is placed before the plain
 * echo server, and the client trust comes from a store named in system properties. The raw TLS
 * test instead swaps the JVM default SSLContext and restores it afterwards.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import engine.Engine;
import engine.ShadowWebSocketClientConnection;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebSocketClientConnection.class)
public class SocketsTest {
	/**
	 * Engine.reset empties the recorded calls, so each test's counts start at zero.
	 */
	@Before
	public void setUp() {
		Engine.reset();
	}

	/**
	 * Polls for up to about 5 s (500 × 10 ms) until count calls named name are recorded. It
	 * returns the list even on timeout, so a missing event shows up as a failed assertion on the
	 * list.
	 */
	static List<String> await(String name, int count) throws InterruptedException {
		for (int i = 0; i < 500 && Engine.calls(name).size() < count; i++)
			Thread.sleep(10);
		return Engine.calls(name);
	}

	/** Echoes text and binary frames; "bye" makes it close the connection. */
	static final class EchoServer extends WebSocketServer {
		/**
		 * Released in onStart. Tests wait on it so that connecting does not race the server's
		 * start.
		 */
		final CountDownLatch started = new CountDownLatch(1);

		EchoServer() {
			// Port 0 lets the system pick a free port, read later through getPort.
			super(new InetSocketAddress("127.0.0.1", 0));
		}

		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		public void onMessage(WebSocket conn, String message) {
			// The close code 1000 with reason "bye" reaches the engine as
			// NativeOnWebSocketClose[handle, bye].
			if (message.equals("bye"))
				conn.close(1000, "bye");
			else
				conn.send(message);
		}

		public void onMessage(WebSocket conn, ByteBuffer message) {
			// Binary frames go back unchanged, so "bin" returns as a binary event.
			conn.send(message);
		}

		public void onError(WebSocket conn, Exception ex) {
		}

		public void onStart() {
			started.countDown();
		}
	}

	/**
	 * Takes one TLS connection on front and passes its bytes to and from the plain server at port,
	 * so that the handshake runs on blocking sockets.
	 */
	static void tlsFront(ServerSocket front, int port) {
		new Thread(() -> {
			// Accepts only one connection. When the tls-to-plain copy ends, try-with-resources
			// closes both sockets, which also ends the copy running the other way.
			try (Socket tls = front.accept(); Socket plain = new Socket("127.0.0.1", port)) {
				new Thread(() -> pipe(plain, tls)).start();
				pipe(tls, plain);
			} catch (IOException e) {
				// ended
			}
		}).start();
	}

	static void pipe(Socket from, Socket to) {
		try {
			// transferTo copies until end of stream. An IOException from a socket closed
			// underneath is treated as the end too.
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// ended
		}
	}

	@Test
	public void webSocketEventsReachTheEngine() throws Exception {
		EchoServer server = new EchoServer();
		server.start();
		assertTrue(server.started.await(5, TimeUnit.SECONDS));
		try {
			// The handle 7 passed here is the first argument of every engine event for this
			// connection.
			WebSocketClientConnection ws = WebSocketClientConnection.connect("ws://127.0.0.1:" + server.getPort() + "/", 7);
			assertNotNull(ws);
			assertEquals("[NativeOnWebSocketOnOpenEvent[7]]", await("NativeOnWebSocketOnOpenEvent", 1).toString());
			ws.send("hi");
			assertEquals("[NativeOnWebSocketOnMessageEvent[7, hi]]", await("NativeOnWebSocketOnMessageEvent", 1).toString());
			ws.send(new byte[] { 'b', 'i', 'n' });
			assertEquals("[NativeOnWebSocketOnBinaryMessageEvent[7, bin]]", await("NativeOnWebSocketOnBinaryMessageEvent", 1).toString());
			ws.send("bye");
			assertEquals("[NativeOnWebSocketClose[7, bye]]", await("NativeOnWebSocketClose", 1).toString());
			// Sending after the server closed must produce exactly one error event.
			ws.send("late");
			assertEquals(1, await("NativeOnWebSocketError", 1).size());

			// Resetting lets the second connection, with handle 8, be counted from zero.
			Engine.reset();
			ws = WebSocketClientConnection.connect("ws://127.0.0.1:" + server.getPort() + "/", 8);
			await("NativeOnWebSocketOnOpenEvent", 1);
			// When the engine side closes, neither close nor error may be reported, even for a
			// later send. The 300 ms sleep gives stray callbacks time to arrive.
			ws.close();
			ws.send("after close");
			Thread.sleep(300);
			assertEquals("closed by the engine: no more callbacks", 0, Engine.calls("NativeOnWebSocketClose").size());
			assertEquals(0, Engine.calls("NativeOnWebSocketError").size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void secureWebSocketTrustsTheSystemStore() throws Exception {
		KeyStore key = NetFixtures.store("srv", "CN=localhost", "san=ip:127.0.0.1");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(key, NetFixtures.PW);
		SSLContext serverCtx = SSLContext.getInstance("TLS");
		// The server context has key managers only; the client is not asked for a certificate.
		serverCtx.init(kmf.getKeyManagers(), null, null);
		EchoServer server = new EchoServer();
		server.start();
		assertTrue(server.started.await(5, TimeUnit.SECONDS));
		// A TLS server socket on another free port. tlsFront passes its single connection through
		// to the echo server.
		ServerSocket front = serverCtx.getServerSocketFactory().createServerSocket(0);
		tlsFront(front, server.getPort());
		// the device's trusted certificates: a store holding the server's certificate
		KeyStore system = KeyStore.getInstance("PKCS12");
		system.load(null, null);
		system.setCertificateEntry("srv", key.getCertificate("srv"));
		File file = new File(NetFixtures.dir, "system.p12");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			system.store(out, NetFixtures.PW);
		}
		// The client trust for wss comes from these standard JSSE properties. The password
		// property must match the one the store was written with.
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		try {
			WebSocketClientConnection ws = WebSocketClientConnection.connect("wss://127.0.0.1:" + front.getLocalPort() + "/", 6);
			assertEquals("[NativeOnWebSocketOnOpenEvent[6]]", await("NativeOnWebSocketOnOpenEvent", 1).toString());
			ws.send("tls");
			assertEquals("[NativeOnWebSocketOnMessageEvent[6, tls]]", await("NativeOnWebSocketOnMessageEvent", 1).toString());
			ws.close();
		} finally {
			// Cleared in finally so that later tests see the default trust again.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			front.close();
			server.stop();
		}
	}

	@Test
	public void webSocketToAClosedPortReportsAnError() throws Exception {
		// Binding and then closing a socket gives a port that nothing is expected to listen on, so
		// the connect attempt fails and reports an error with handle 9.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		WebSocketClientConnection.connect("ws://127.0.0.1:" + port + "/", 9);
		assertTrue(await("NativeOnWebSocketError", 1).get(0).startsWith("NativeOnWebSocketError[9,"));
	}

	@Test
	public void tlsByteStreamSendsAndReads() throws Exception {
		KeyStore key = NetFixtures.store("srv", "CN=localhost", "san=ip:127.0.0.1");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(key, NetFixtures.PW);
		SSLContext serverCtx = SSLContext.getInstance("TLS");
		serverCtx.init(kmf.getKeyManagers(), null, null);
		ServerSocket server = serverCtx.getServerSocketFactory().createServerSocket(0);
		// Echoes exactly five bytes, then blocks in read() until the client disconnects, so the
		// connection stays open while the client reads.
		new Thread(() -> {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				byte[] buf = new byte[5];
				int n = in.readNBytes(buf, 0, 5);
				s.getOutputStream().write(buf, 0, n);
				s.getOutputStream().flush();
				in.read();
			} catch (Exception e) {
				// ended
			}
		}).start();
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("srv", key.getCertificate("srv"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		// The old default is saved so the finally block can restore it. Until then the client
		// context, which trusts only the test certificate, is the JVM default.
		SSLContext old = SSLContext.getDefault();
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(client);
		try {
			SimpleSSLSocket socket = new SimpleSSLSocket();
			assertTrue(socket.Connect("127.0.0.1", server.getLocalPort()));
			// SendBytes and ReadBytes return byte counts; after Disconnect, ReadBytes returns -1.
			assertEquals(5, socket.SendBytes("hello".getBytes(), 5));
			byte[] buf = new byte[16];
			assertEquals(5, socket.ReadBytes(buf, 16));
			assertEquals("hello", new String(buf, 0, 5));
			socket.Disconnect();
			// isReadable may take a moment to turn false after Disconnect, so it is polled for up
			// to about 1 s.
			for (int i = 0; i < 100 && socket.isReadable(); i++)
				Thread.sleep(10);
			assertFalse(socket.isReadable());
			assertEquals(-1, socket.ReadBytes(buf, 16));

			int port = server.getLocalPort();
			server.close();
			// With the server socket closed, Connect is expected to return false rather than
			// throw.
			assertFalse(new SimpleSSLSocket().Connect("127.0.0.1", port));
		} finally {
			SSLContext.setDefault(old);
			server.close();
		}
	}
}
