/*
 * Provides key stores and a loopback HTTP server for the network and crypto tests. The store
 * method lazily creates one temporary folder and runs the JDK's keytool there to make a
 * self-signed RSA key pair per name. The bytes and cert methods, and TLS servers, reuse those
 * files by name. Server accepts connections on a daemon thread and serves each on its own thread.
 * It parses HTTP/1.1 requests in a keep-alive loop, and the Handler supplies each response.
 */
package com.app.mobile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Test helpers of the network and crypto tests: key stores made with keytool, a small loopback HTTP(S) server. */
final class NetFixtures {
	/**
	 * Must match the "secret" passed to keytool, or the stores would not load.
	 */
	static final char[] PW = "secret".toCharArray();
	/**
	 * Set by the first store call; keytool, bytes and cert read files from it, so store must run
	 * first.
	 */
	static File dir;

	/** Runs keytool in a temporary folder (stores are PKCS12 with password "secret"). */
	static void keytool(String... args) throws Exception {
		// Fixed passwords and the PKCS12 type let store load every file with PW. -noprompt keeps
		// keytool from waiting on input.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-storepass", "secret",
				"-keypass", "secret", "-storetype", "PKCS12", "-noprompt"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Output is read fully before waitFor, so a full pipe cannot stall the process. Merged
		// stderr ends up in the exception on a non-zero exit.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException(out);
		for (File f : dir.listFiles())
			f.deleteOnExit();
	}

	/** A key pair with a self-signed certificate in file name.p12 (alias name), made once. */
	static KeyStore store(String name, String dname, String... ext) throws Exception {
		if (dir == null) {
			dir = Files.createTempDirectory("testkeys").toFile();
			dir.deleteOnExit();
		}
		File f = new File(dir, name + ".p12");
		// An existing file is reused, and dname and ext are then ignored. This is why cert and
		// Server can pass a null dname for a name already made.
		if (!f.exists()) {
			// Keys are RSA 2048 with certificates valid for 2 days. Each ext entry becomes its own
			// -ext option.
			List<String> a = new ArrayList<>(Arrays.asList("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "2", "-dname", dname, "-keystore", name + ".p12"));
			for (String e : ext)
				a.addAll(Arrays.asList("-ext", e));
			keytool(a.toArray(new String[0]));
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, PW);
		}
		return ks;
	}

	static byte[] bytes(String name) throws Exception {
		return Files.readAllBytes(new File(dir, name + ".p12").toPath());
	}

	static byte[] cert(String name) throws Exception {
		// Returns the DER encoding of the certificate stored under the alias equal to the name.
		return store(name, null).getCertificate(name).getEncoded();
	}

	interface Handler {
		/** Answers "HTTP/1.1 code reason\r\nheaders...\r\n\r\nbody"; Content-Length is added. */
		String handle(String method, String path, Map<String, String> headers, String body) throws Exception;
	}

	/** A loopback HTTP/1.1 server with keep-alive; TLS with the key of tlsKey (client certificates asked for, any accepted). */
	static final class Server implements AutoCloseable {
		final ServerSocket socket;
		final Handler handler;
		/**
		 * Gathers the subject name of the first certificate of each client chain the TLS handshake
		 * checks.
		 */
		final List<String> clientCerts = new ArrayList<>();

		Server(String tlsKey, Handler handler) throws Exception {
			this.handler = handler;
			if (tlsKey == null) {
				// Port 0 lets the system choose a free port, with a backlog of 10 and only the
				// loopback address bound.
				socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
			} else {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(store(tlsKey, null), PW);
				SSLContext ctx = SSLContext.getInstance("TLS");
				// The trust manager throws for no chain. Client chains are only recorded, server
				// checks are empty, and no issuers are advertised.
				ctx.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String t) {
						clientCerts.add(chain[0].getSubjectX500Principal().getName());
					}

					public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String t) {
					}

					public java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return new java.security.cert.X509Certificate[0];
					}
				} }, null);
				socket = ctx.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
				((SSLServerSocket) socket).setWantClientAuth(true);
			}
			Thread t = new Thread(() -> {
				// After close, accept throws, the catch swallows it, and isClosed ends the loop.
				// The daemon flag keeps the thread from holding the JVM open.
				while (!socket.isClosed()) {
					try {
						Socket s = socket.accept();
						new Thread(() -> serve(s)).start();
					} catch (Exception e) {
						// closed
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}

		String url(String path) {
			return (socket instanceof SSLServerSocket ? "https" : "http") + "://127.0.0.1:" + socket.getLocalPort() + path;
		}

		private void serve(Socket s) {
			try (Socket c = s) {
				InputStream in = new BufferedInputStream(c.getInputStream());
				OutputStream out = c.getOutputStream();
				String line;
				// Each pass serves one request on the same connection. An empty line or end of
				// stream ends the loop.
				while ((line = readLine(in)) != null && !line.isEmpty()) {
					String[] req = line.split(" ");
					// Header names are compared without case, so a client's "content-length" is
					// still found.
					Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					// End of stream inside the headers makes readLine return null, and the
					// exception this throws ends the connection.
					for (String h; !(h = readLine(in)).isEmpty();)
						headers.put(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
					// The body is read only by Content-Length, with 0 when that header is absent.
					byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
					String resp = handler.handle(req[0], req[1], headers, new String(body, StandardCharsets.UTF_8));
					// The handler's text is split at its first blank line. For "HTTP/1.1 200
					// OK\r\n\r\nhi", the server writes "HTTP/1.1 200 OK\r\nContent-Length:
					// 2\r\n\r\nhi".
					int split = resp.indexOf("\r\n\r\n");
					byte[] rbody = resp.substring(split + 4).getBytes(StandardCharsets.UTF_8);
					out.write((resp.substring(0, split) + "\r\nContent-Length: " + rbody.length + "\r\n\r\n")
							.getBytes(StandardCharsets.UTF_8));
					out.write(rbody);
					out.flush();
				}
			} catch (Exception e) {
				// connection ended
			}
		}

		/**
		 * Reads byte by byte up to "\n", dropping every "\r". End of stream returns null even
		 * after a partial line.
		 */
		private static String readLine(InputStream in) throws Exception {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != '\n') {
				if (c == -1)
					return null;
				if (c != '\r')
					b.write(c);
			}
			return b.toString("UTF-8");
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}
}
