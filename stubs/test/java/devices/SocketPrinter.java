package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for a network label/raster printer at the far end of a TCP socket: it listens on this machine, keeps
 * every byte it receives, and answers each ZPL host status query (~HS) with the three status strings, whose paper
 * out flag is {@link #paperOut}.
 */
public final class SocketPrinter implements AutoCloseable {
	private final ServerSocket server;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	public volatile boolean paperOut;

	public SocketPrinter() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "socket-printer");
		t.setDaemon(true);
		t.start();
	}

	public String host() {
		return server.getInetAddress().getHostAddress();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** What was printed so far, as ISO-8859-1 text. */
	public String received() {
		synchronized (received) {
			return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
		}
	}

	/** What was printed once it ends with {@code end}, waiting up to 5 s for the bytes in flight. */
	public String received(String end) throws InterruptedException {
		for (int i = 0; i < 500 && !received().endsWith(end); i++)
			Thread.sleep(10);
		return received();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				int b, matched = 0;
				while ((b = in.read()) != -1) {
					synchronized (received) {
						received.write(b);
					}
					matched = b == "~HS".charAt(matched) ? matched + 1 : (b == '~' ? 1 : 0);
					if (matched == 3) {
						matched = 0;
						out.write(status().getBytes(StandardCharsets.ISO_8859_1));
						out.flush();
					}
				}
			} catch (IOException e) {
				// connection ended
			}
		}
	}

	private String status() {
		return "\u0002030," + (paperOut ? 1 : 0) + ",0,1245,000,0,0,0,000,0,0,0\u0003\r\n"
				+ "\u0002000,0,0,0,1,2,6,0,00000000,1,000\u0003\r\n"
				+ "\u00021234,0\u0003\r\n";
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
