// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
	/** Buffers allocated and not yet released: the library's native frame memory still held. */
	public static final AtomicInteger unreleased = new AtomicInteger();
	private final AtomicInteger refCount = new AtomicInteger(1);
	private final int width, height;
	private final ByteBuffer y, u, v;

	private JavaI420Buffer(int width, int height) {
		this.width = width;
		this.height = height;
		int cw = (width + 1) / 2, ch = (height + 1) / 2;
		y = ByteBuffer.allocateDirect(width * height);
		u = ByteBuffer.allocateDirect(cw * ch);
		v = ByteBuffer.allocateDirect(cw * ch);
	}

	public static JavaI420Buffer allocate(int width, int height) {
		unreleased.incrementAndGet();
		return new JavaI420Buffer(width, height);
	}

	@Override
	public void release() {
		if (refCount.decrementAndGet() == 0) unreleased.decrementAndGet();
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public VideoFrame.I420Buffer toI420() {
		// This returns the same buffer without a retain, unlike WebRTC, so releasing the result
		// also releases this buffer.
		return this;
	}

	@Override
	public ByteBuffer getDataY() {
		return y.slice();
	}

	@Override
	public ByteBuffer getDataU() {
		return u.slice();
	}

	@Override
	public ByteBuffer getDataV() {
		return v.slice();
	}

	@Override
	public int getStrideY() {
		return width;
	}

	@Override
	public int getStrideU() {
		return (width + 1) / 2;
	}

	@Override
	public int getStrideV() {
		return (width + 1) / 2;
	}
}
