/*
 * An InputStream that forwards every operation to native functions keyed by nativeHandle and does
 * no buffering of its own. close calls the native close once and then zeroes the handle, so a
 * second close does nothing. Marking is reported as supported, and mark and reset are passed to
 * native code.
 */
package com.app.mobile;

import java.io.InputStream;

class NativeFileInputStream extends InputStream
{
	public long nativeHandle;

	public static native void NativeClose(long nativeHandle);
	public static native int  NativeAvailable(long nativeHandle);
	public static native long NativeSkip(long nativeHandle, long bytes);
	public static native void NativeMark(long nativeHandle, int readlimit);
	public static native void NativeReset(long nativeHandle);
	public static native int  NativeReadByte(long nativeHandle);
	public static native int  NativeRead(long nativeHandle, byte[] b, int len, int off, int bytes);
	public static native int  NativeReadFull(long nativeHandle, byte[] b);
	
	public NativeFileInputStream(long nativeHandle)
	{
		this.nativeHandle = nativeHandle;
	}
	
	public void detachNative()
	{
		this.nativeHandle = 0;
	}
	
	@Override
	public final int available()
	{
		return NativeAvailable(this.nativeHandle);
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
	public final void mark(int readlimit)
	{
		NativeMark(this.nativeHandle, readlimit);
	}

	@Override
	public final boolean markSupported()
	{
		return true;
	}

	@Override
	public final int read()
	{
		return NativeReadByte(this.nativeHandle);
	}

	@Override
	public final int read(byte[] b)
	{
		return NativeReadFull(this.nativeHandle, b);
	}

	@Override
	public final int read(byte[] b, int off, int len)
	{
		// The native call takes the array, its full length, the offset and then the count to read.
		return NativeRead(this.nativeHandle, b, b.length, off, len);
	}

	@Override
	public final synchronized void reset()
	{
		NativeReset(this.nativeHandle);
	}
	
	@Override
	public final long skip(long n)
	{
		return NativeSkip(this.nativeHandle, n);
	}
}
