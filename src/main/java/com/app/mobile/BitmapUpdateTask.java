/*
 * Changes one RemoteCanvas's link to its VideoFrameBuffer, chosen by action. Action 0 drops it
 * from the buffer's listeners. Action 1 subscribes it and, while the buffer runs, marks it active
 * and replays the last frame. Action 2 replays the last frame to a canvas that is already
 * subscribed. Any other value calls flushTiles.
 */
package com.app.mobile;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class BitmapUpdateTask implements Runnable {
	public final int action;
	public final RemoteCanvas target;

	@Override
	public final void run() {
		switch (action) {
		case 0:
			ArrayList<RemoteCanvas> listeners = target.frameBuffer.listeners;
			listeners.remove(target);
			return;

		case 1:
			VideoFrameBuffer videoBuffer = target.frameBuffer;
			ArrayList<RemoteCanvas> list = videoBuffer.listeners;
			// A canvas that is already subscribed is neither added twice nor replayed again.
			if (list.contains(target))
				return;

			list.add(target);
			if (videoBuffer.running) {
				target.active = true;
				Bitmap bitmap = videoBuffer.lastBitmap;
				if (bitmap != null) {
					target.resize((short)bitmap.getWidth(), (short)videoBuffer.lastBitmap.getHeight());
					target.applyTiles(videoBuffer.lastTiles, videoBuffer.tileCount, videoBuffer.frameIndex);
				}
			}
			return;

		case 2:
			VideoFrameBuffer buffer = target.frameBuffer;
			// Only a subscribed canvas on a running buffer is refreshed, and unlike action 1 its
			// active flag is left alone.
			if (!buffer.listeners.contains(target))
				return;

			if (!buffer.running)
				return;

			Bitmap first = buffer.lastBitmap;
			if (first != null) {
				target.resize((short)first.getWidth(), (short)buffer.lastBitmap.getHeight());
				target.applyTiles(buffer.lastTiles, buffer.tileCount, buffer.frameIndex);
			}
			return;

		default:
			target.flushTiles();
		}
	}

	public BitmapUpdateTask(RemoteCanvas canvas, int update) {
		action = update;
		target = canvas;
	}
}
