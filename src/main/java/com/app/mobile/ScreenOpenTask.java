package com.app.mobile;

import java.nio.ByteBuffer;

/**
 * Asks the sharing peer to start sending the screen with the given index.
 */
public final class ScreenOpenTask implements Runnable {
	public final RemoteCanvas canvas;
	public final ScreenFrameInfo info;
	public final short index;

	public ScreenOpenTask(RemoteCanvas canvas, ScreenFrameInfo info, short index) {
		this.canvas = canvas;
		this.info = info;
		this.index = index;
	}

	@Override
	public void run() {
		// 3 bytes: the OPEN type, then the screen index as a short.
		canvas.send(ByteBuffer.allocate(3).put(RemoteCanvas.OPEN).putShort(index));
	}
}
