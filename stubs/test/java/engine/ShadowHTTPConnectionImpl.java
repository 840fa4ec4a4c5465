package engine;

import com.app.mobile.HTTPConnectionImpl;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/**
 * Engine stand-in for HTTPConnectionImpl's natives: results are recorded (the body as text), the NT hash is a real
 * MD4, and the client certificate choice is what a run put into Engine.data under "clientCertChoice" (else -2).
 */
@Implements(HTTPConnectionImpl.class)
public class ShadowHTTPConnectionImpl {
	@Implementation
	protected static int NativeChooseClientCertificate(long nativeHandle, byte[][] certs) {
		Engine.record("NativeChooseClientCertificate", nativeHandle, certs.length);
		Object choice = Engine.data.get("clientCertChoice");
		return choice == null ? -2 : (Integer) choice;
	}

	@Implementation
	protected static void NativeCalcMD4(byte[] in, byte[] out) {
		MD4Digest md4 = new MD4Digest();
		md4.update(in, 0, in.length);
		md4.doFinal(out, 0);
	}

	@Implementation
	protected static void NativeAddResponseHeader(long nativeHandle, String header) {
		Engine.record("NativeAddResponseHeader", nativeHandle, header);
	}

	@Implementation
	protected static void NativeResultStatus(long nativeHandle, int status) {
		Engine.record("NativeResultStatus", nativeHandle, status);
	}

	@Implementation
	protected static boolean NativeWriteResult(long nativeHandle, byte[] data, int recved) {
		Engine.record("NativeWriteResult", nativeHandle, new String(data, 0, recved, StandardCharsets.UTF_8));
		return true;
	}

	@Implementation
	protected static void NativeSetEffectiveAuth(long nativeHandle, int authFlags) {
		Engine.record("NativeSetEffectiveAuth", nativeHandle, authFlags);
	}

	@Implementation
	protected static void NativeError(long nativeHandle, String msg, int err) {
		Engine.record("NativeError", nativeHandle, err, msg);
	}
}
