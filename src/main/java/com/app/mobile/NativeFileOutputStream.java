/*
 * An OutputStream that forwards each write, flush and close to native functions keyed by
 * nativeHandle. close runs the native close once and zeroes the handle, so later closes do
 * nothing.
 */
package com.app.mobile;

import java.io.OutputStream;

public class NativeFileOutputStream extends OutputStream
{
	public long nativeHandle;
	
	public static native long NativeGetFileSize(long nativeHandle);
	public static native void NativeWriteByte(long nativeHandle, int b);
	public static native void NativeWrite(long nativeHandle, byte[] b, int len, int off, int bytes);
	public static native void NativeFlush(long nativeHandle);
	public static native void NativeJump(long nativeHandle, long position);
	public static native void NativeClose(long nativeHandle);

	public NativeFileOutputStream(long nativeHandle)
	{
		this.nativeHandle = nativeHandle;
	}
	
	public void detachNative()
	{
		this.nativeHandle = 0;
	}
	
	@Override
	public final void close()
	{
		if (nativeHandle != 0)
		{
			NativeClose(this.nativeHandle);
			detachNative();
		}
	}
	
	@Override
	public final void flush()
	{
		NativeFlush(this.nativeHandle);
	}
	
	@Override
	public final void write(int b)
	{
		NativeWriteByte(this.nativeHandle, b);
	}
	
	@Override
	public final void write(byte[] b)
	{
		// Writes the whole array, from offset 0 for b.length bytes.
		NativeWrite(this.nativeHandle, b, b.length, 0, b.length);
	}

	@Override
	public final void write(byte[] b, int off, int len)
	{
		// The full array length is passed as well as the offset and count.
		NativeWrite(this.nativeHandle, b, b.length, off, len);
	}
}
