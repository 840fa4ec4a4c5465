/*
 * Each callback logs one entry; binary payloads become ISO-8859-1 text, one char per byte, so
 * every byte value is kept.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/** Engine stand-in for the WebSocket callbacks: each is recorded (binary data as text). */
@Implements(className = "com.app.mobile.WebSocketClientConnection")
public class ShadowWebSocketClientConnection {
	@Implementation
	protected static void NativeOnWebSocketOnOpenEvent(long ws) {
		Engine.record("NativeOnWebSocketOnOpenEvent", ws);
	}

	@Implementation
	protected static void NativeOnWebSocketOnMessageEvent(long ws, String data) {
		Engine.record("NativeOnWebSocketOnMessageEvent", ws, data);
	}

	@Implementation
	protected static void NativeOnWebSocketOnBinaryMessageEvent(long ws, byte[] data) {
		Engine.record("NativeOnWebSocketOnBinaryMessageEvent", ws, new String(data, StandardCharsets.ISO_8859_1));
	}

	@Implementation
	protected static void NativeOnWebSocketClose(long ws, String reason) {
		Engine.record("NativeOnWebSocketClose", ws, reason);
	}

	@Implementation
	protected static void NativeOnWebSocketError(long ws, String reason) {
		Engine.record("NativeOnWebSocketError", ws, reason);
	}
}
