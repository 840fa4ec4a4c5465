package com.app.mobile;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyStore;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Bridges a WebSocket client to a native object addressed by nativePointer; each event is
 * forwarded through the static native callbacks.
 */
class WebSocketClientConnection extends c2.a_2 {
	/**
	 * Guards nativePointer so that a close callback never reaches a native
	 * object that has already been released.
	 */
	public final Object stateLock = new Object();
	public long nativePointer;

	/**
	 * Returns null on any setup failure, including a malformed URL. The connection thread is
	 * started before returning, so callbacks may arrive at once.
	 */
	public static WebSocketClientConnection connect(String url, long nativePointer) {
		try {
			WebSocketClientConnection ret = new WebSocketClientConnection(new URI(url), nativePointer);

			// Turn off the lost connection check
			ret.D = 0;
			// Any timer or task already scheduled is cancelled too, so no lost-connection check
			// runs after D is zeroed.
			Timer timer = ret.B;
			if (timer != null || ret.C != null) {
				if (timer != null) {
					timer.cancel();
					ret.B = null;
				}
				TimerTask task = ret.C;
				if (task != null) {
					task.cancel();
					ret.C = null;
				}
			}

			// For wss a TLS socket is built with the default system trust store, limited to TLS
			// 1.1 and 1.2. It must be set before the thread starts.
			if (url.startsWith("wss")) {
				TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				TrustManager[] tms = trustManagerFactory.getTrustManagers();

				SSLContext sslContext;
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, tms, null);
				Socket s = sslContext.getSocketFactory().createSocket();
				((SSLSocket) s).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
				s.setTcpNoDelay(false);
				if (ret.G != null) {
					throw new IllegalStateException("socket has already been set");
				}
				ret.G = s;
			}
			if (ret.K != null) {
				throw new IllegalStateException("WebSocketClient objects are not reuseable");
			}
			(ret.K = new Thread(ret)).start();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private WebSocketClientConnection(URI serverURI, long nativePointer) {
		super(serverURI);
		this.nativePointer = nativePointer;
		toString();
		Long.toHexString(this.nativePointer);
		boolean allwinner = Utils.isAllwinner;

	}
	
	/**
	 * The pointer is zeroed under the lock first, so K0 can't pass a released pointer to native
	 * code. The close handshake, code 1000, is sent only when the state isn't 5 and the thread
	 * exists.
	 */
	public void close() {
		toString();
		Long.toHexString(nativePointer);
		boolean allwinner = Utils.isAllwinner;
		synchronized (stateLock) {
			this.nativePointer = 0;
		}
		
		b2.d_2 socketImpl = F;
		boolean needClose = socketImpl.f != 5;
		if (needClose && K != null) {
			socketImpl.c(1000);
		}
	}
	
	@Override
	public void send(String text) {
		try {
            super.send(text);
        } catch (NotYetConnectedException ex) {
			// Here and in the other send and event callbacks, nativePointer is read without
			// stateLock, so it may already be 0 after close.
			NativeOnWebSocketClose(nativePointer, ex.getMessage());
        } catch (e2.e_2 ex) {
			NativeOnWebSocketError(nativePointer, ex.getMessage());
        }
	}
	
	@Override
	public void send(byte[] data) {
		try {
            super.send(data);
        } catch (NotYetConnectedException ex) {
			NativeOnWebSocketClose(nativePointer, ex.getMessage());
        } catch (e2.e_2 ex) {
			NativeOnWebSocketError(nativePointer, ex.getMessage());
        }			
	}

	public static native void NativeOnWebSocketOnOpenEvent(long nativeWebSocket);
	public static native void NativeOnWebSocketOnMessageEvent(long nativeWebSocket, String data);
	public static native void NativeOnWebSocketOnBinaryMessageEvent(long nativeWebSocket, byte[] data);
	public static native void NativeOnWebSocketClose(long nativeWebSocket, String reason);
	public static native void NativeOnWebSocketError(long nativeWebSocket, String reason);

	@Override
	public final void M0(String message) {
		NativeOnWebSocketOnMessageEvent(nativePointer, message);
	}

	@Override
	public final void N0(ByteBuffer message) {
		// array() exposes the whole backing array, which holds only this message only when the
		// buffer is array-backed and its offset and limit cover exactly that array.
		NativeOnWebSocketOnBinaryMessageEvent(nativePointer, message.array());
	}
	
	@Override
	public final void O0() {
		NativeOnWebSocketOnOpenEvent(nativePointer);
	}

	@Override
	public final void K0(String reason) {
		toString();
		Long.toHexString(nativePointer);
		boolean allwinner = Utils.isAllwinner;
		synchronized (stateLock) {
			if (nativePointer != 0)
				NativeOnWebSocketClose(nativePointer, reason);
		}
	}

	@Override
	public final void L0(Exception ex) {
		toString();
		Long.toHexString(nativePointer);
		ex.getMessage();
		boolean allwinner = Utils.isAllwinner;
		NativeOnWebSocketError(nativePointer, ex.getMessage());
	}
}
