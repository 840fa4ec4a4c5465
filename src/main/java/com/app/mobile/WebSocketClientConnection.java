/*
 * Wraps a Java-WebSocket client for a native owner known by nativePointer. connect creates it,
 * with a TLS socket for wss URLs, and starts it. Library callbacks and send failures are passed to
 * static native methods. Once close zeroes the pointer, all of these are dropped, even when they
 * come in on the library's own threads.
 */
package com.app.mobile;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

class WebSocketClientConnection extends WebSocketClient {
	/**
	 * Guards nativePointer so that no callback reaches a native object that has
	 * already been released.
	 */
	public final Object stateLock = new Object();
	/**
	 * Zero after close; every native call checks it first.
	 */
	public long nativePointer;

	/**
	 * Returns null on any failure, such as a bad URI or TLS setup error. The library's connect
	 * starts the connection on its own thread and returns at once, so onOpen or onError reports
	 * the outcome.
	 */
	public static WebSocketClientConnection connect(String url, long nativePointer) {
		try {
			WebSocketClientConnection ret = new WebSocketClientConnection(new URI(url), nativePointer);

			// Turn off the lost connection check
			ret.setConnectionLostTimeout(0);

			// For wss, the socket uses the platform's default trust managers, is limited to TLS
			// 1.1 and 1.2, and keeps Nagle's algorithm on.
			if (url.startsWith("wss")) {
				TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trust store.
				trustManagerFactory.init((KeyStore) null);
				TrustManager[] tms = trustManagerFactory.getTrustManagers();

				SSLContext sslContext;
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, tms, null);
				Socket s = sslContext.getSocketFactory().createSocket();
				((SSLSocket) s).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
				s.setTcpNoDelay(false);
				ret.setSocket(s);
			}
			ret.connect();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private WebSocketClientConnection(URI serverURI, long nativePointer) {
		super(serverURI);
		this.nativePointer = nativePointer;
	}
	
	/**
	 * The pointer is zeroed under the lock first, so onClose can't pass a released pointer to
	 * native code. The close handshake, code 1000, is sent only when the state isn't CLOSED.
	 */
	public void close() {
		synchronized (stateLock) {
			this.nativePointer = 0;
		}
		
		WebSocket socketImpl = getConnection();
		boolean needClose = socketImpl.getReadyState() != READYSTATE.CLOSED;
		if (needClose) {
			socketImpl.close(1000);
		}
	}
	
	@Override
	public void send(String text) {
		// A send before the connection is open is reported as a close, and a send on a dropped
		// connection as an error; neither exception reaches the caller.
		try {
            super.send(text);
        } catch (NotYetConnectedException ex) {
			// Here and in the other send and event callbacks, nativePointer is read under
			// stateLock and nothing is passed on once close has zeroed it.
			synchronized (stateLock) {
				if (nativePointer != 0)
					NativeOnWebSocketClose(nativePointer, ex.getMessage());
			}
        } catch (WebsocketNotConnectedException ex) {
			synchronized (stateLock) {
				if (nativePointer != 0)
					NativeOnWebSocketError(nativePointer, ex.getMessage());
			}
        }
	}
	
	@Override
	public void send(byte[] data) {
		try {
            super.send(data);
        } catch (NotYetConnectedException ex) {
			synchronized (stateLock) {
				if (nativePointer != 0)
					NativeOnWebSocketClose(nativePointer, ex.getMessage());
			}
        } catch (WebsocketNotConnectedException ex) {
			synchronized (stateLock) {
				if (nativePointer != 0)
					NativeOnWebSocketError(nativePointer, ex.getMessage());
			}
        }			
	}

	public static native void NativeOnWebSocketOnOpenEvent(long nativeWebSocket);
	public static native void NativeOnWebSocketOnMessageEvent(long nativeWebSocket, String data);
	public static native void NativeOnWebSocketOnBinaryMessageEvent(long nativeWebSocket, byte[] data);
	public static native void NativeOnWebSocketClose(long nativeWebSocket, String reason);
	public static native void NativeOnWebSocketError(long nativeWebSocket, String reason);

	@Override
	public final void onMessage(String message) {
		synchronized (stateLock) {
			if (nativePointer != 0)
				NativeOnWebSocketOnMessageEvent(nativePointer, message);
		}
	}

	/**
	 * The whole backing array of the buffer is passed to native code.
	 */
	@Override
	public final void onMessage(ByteBuffer message) {
		synchronized (stateLock) {
			if (nativePointer != 0)
				NativeOnWebSocketOnBinaryMessageEvent(nativePointer, message.array());
		}
	}
	
	@Override
	public final void onOpen(ServerHandshake handshake) {
		synchronized (stateLock) {
			if (nativePointer != 0)
				NativeOnWebSocketOnOpenEvent(nativePointer);
		}
	}

	/**
	 * Only the reason text is forwarded; the close code and whether the peer closed are not passed
	 * on.
	 */
	@Override
	public final void onClose(int code, String reason, boolean remote) {
		synchronized (stateLock) {
			if (nativePointer != 0)
				NativeOnWebSocketClose(nativePointer, reason);
		}
	}

	@Override
	public final void onError(Exception ex) {
		synchronized (stateLock) {
			if (nativePointer != 0)
				NativeOnWebSocketError(nativePointer, ex.getMessage());
		}
	}
}
