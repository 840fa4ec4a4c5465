package com.app.mobile;

import java.nio.ByteBuffer;

/**
 * Asks the sharing peer to stop sending its screen and closes the local picture.
 */
public final class ControlPacketSender implements Runnable {
	public final RemoteCanvas canvas;
	public final short flag;

	public ControlPacketSender(RemoteCanvas canvas, short flag) {
		this.canvas = canvas;
		this.flag = flag;
	}

	@Override
	public void run() {
		// Three bytes: CLOSE as one byte, then the flag as a short.
		canvas.send(ByteBuffer.allocate(3).put(RemoteCanvas.CLOSE).putShort(flag));
		// The local picture closes only after the request is sent.
		canvas.closeScreen();
	}
}
