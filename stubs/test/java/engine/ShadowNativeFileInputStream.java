package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;

/**
 * Engine stand-in for the file behind a NativeFileInputStream: the bytes a run put into Engine.data under the
 * handle, read through a ByteArrayInputStream kept per handle.
 */
@Implements(className = "com.app.mobile.NativeFileInputStream")
public class ShadowNativeFileInputStream {
	private static ByteArrayInputStream file(long handle) {
		synchronized (Engine.data) {
			Object f = Engine.data.get("in:" + handle);
			if (f == null) {
				f = new ByteArrayInputStream((byte[]) Engine.data.get(handle));
				Engine.data.put("in:" + handle, f);
			}
			return (ByteArrayInputStream) f;
		}
	}

	@Implementation
	protected static void NativeClose(long handle) {
		Engine.record("NativeFileInputStream.NativeClose", handle);
	}

	@Implementation
	protected static int NativeAvailable(long handle) {
		return file(handle).available();
	}

	@Implementation
	protected static long NativeSkip(long handle, long bytes) {
		return file(handle).skip(bytes);
	}

	@Implementation
	protected static void NativeMark(long handle, int readlimit) {
		file(handle).mark(readlimit);
	}

	@Implementation
	protected static void NativeReset(long handle) {
		file(handle).reset();
	}

	@Implementation
	protected static int NativeReadByte(long handle) {
		return file(handle).read();
	}

	@Implementation
	protected static int NativeRead(long handle, byte[] b, int len, int off, int bytes) {
		return file(handle).read(b, off, bytes);
	}

	@Implementation
	protected static int NativeReadFull(long handle, byte[] b) {
		return file(handle).read(b, 0, b.length);
	}
}
