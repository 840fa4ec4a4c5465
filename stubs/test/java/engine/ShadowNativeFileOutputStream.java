package engine;

import com.app.mobile.NativeFileOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

/**
 * Engine stand-in for the file behind a NativeFileOutputStream: a ByteArrayOutputStream kept in Engine.data
 * under "out:" + handle, which a run reads.
 */
@Implements(NativeFileOutputStream.class)
public class ShadowNativeFileOutputStream {
	public static ByteArrayOutputStream file(long handle) {
		synchronized (Engine.data) {
			Object f = Engine.data.get("out:" + handle);
			if (f == null) {
				f = new ByteArrayOutputStream();
				Engine.data.put("out:" + handle, f);
			}
			return (ByteArrayOutputStream) f;
		}
	}

	@Implementation
	protected static long NativeGetFileSize(long handle) {
		return file(handle).size();
	}

	@Implementation
	protected static void NativeWriteByte(long handle, int b) {
		file(handle).write(b);
	}

	@Implementation
	protected static void NativeWrite(long handle, byte[] b, int len, int off, int bytes) {
		file(handle).write(b, off, bytes);
	}

	@Implementation
	protected static void NativeFlush(long handle) {
	}

	@Implementation
	protected static void NativeJump(long handle, long position) {
	}

	@Implementation
	protected static void NativeClose(long handle) {
		Engine.record("NativeFileOutputStream.NativeClose", handle);
	}
}
