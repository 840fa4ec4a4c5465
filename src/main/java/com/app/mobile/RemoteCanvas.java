package com.app.mobile;

import android.graphics.Bitmap;

import app.dispatch.DispatchTask;

import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

/**
 * One end of a peer's "desktop" data channel. The sharing end sends its screen's size and changed tiles
 * to a subscribed viewer; the viewing end rebuilds the picture in a FrameHolder and shows it.
 * Messages (big-endian): OPEN index, CLOSE flag (viewer to sharer); SIZE width height dpi, TILE index
 * width height pixels, FRAME frameIndex, STOP (sharer to viewer). A tile's index counts row by row over
 * a grid of TILE_SIZE squares.
 */
public final class RemoteCanvas implements DataChannel.Observer {
	/**
	 * Type bytes; every message starts with one of them and onMessage switches on it.
	 */
	public static final byte OPEN = 1, CLOSE = 2, SIZE = 3, TILE = 4, FRAME = 5, STOP = 6;
	/**
	 * Tile side in pixels; the viewer places tile i at column i % columns, row i / columns.
	 */
	public static final int TILE_SIZE = 64;

	public final ViewHost viewHost;
	public final VideoFrameBuffer frameBuffer;
	public DataChannel channel;
	public final ScreenFrameInfo header = new ScreenFrameInfo();
	public short closeFlag;
	public boolean active;
	public FrameHolder holder;

	public RemoteCanvas(ViewHost viewHost, VideoFrameBuffer frameBuffer) {
		this.viewHost = viewHost;
		this.frameBuffer = frameBuffer;
	}

	/**
	 * Only one channel is observed at a time; the old one is unregistered first.
	 */
	public void setChannel(DataChannel dataChannel) {
		if (channel != null) channel.unregisterObserver();
		channel = dataChannel;
		if (dataChannel != null) dataChannel.registerObserver(this);
	}

	public void send(ByteBuffer message) {
		DataChannel dataChannel = channel;
		// Callers pass the buffer still in write mode; flip makes exactly the bytes put the
		// payload. With no channel the message is dropped.
		message.flip();
		if (dataChannel != null) dataChannel.send(new DataChannel.Buffer(message, true));
	}

	/** Sharing end: the size of the screen that follows, with the density of this device. */
	public void resize(short width, short height) {
		short dpi = (short) App.sActivity.getResources().getDisplayMetrics().densityDpi;
		// 7 bytes: the type byte plus three 2-byte shorts.
		send(ByteBuffer.allocate(7).put(SIZE).putShort(width).putShort(height).putShort(dpi));
	}

	/** Sharing end: sends the tiles that are set (count of them), then marks frame frameIndex complete. */
	public void applyTiles(Tile[] tiles, int count, int frameIndex) {
		// No changed tiles means not even a FRAME message is sent.
		if (count == 0) return;
		for (int i = 0; i < tiles.length; i++) {
			Tile tile = tiles[i];
			if (tile == null) continue;
			// The 7-byte header (type, index, width, height) is followed by the tile data; the
			// array position is the index, so it must fit a short.
			send(ByteBuffer.allocate(7 + tile.data.length).put(TILE).putShort((short) i).putShort(tile.width).putShort(tile.height).put(tile.data));
		}
		// Sent after all tiles, so the viewer posts a picture that has every tile of this frame.
		send(ByteBuffer.allocate(5).put(FRAME).putInt(frameIndex));
	}

	/** Sharing end: the screen is no longer shared. */
	public void flushTiles() {
		active = false;
		send(ByteBuffer.allocate(1).put(STOP));
	}

	/** Viewing end: drops the picture of the remote screen. */
	public synchronized void closeScreen() {
		if (holder != null) {
			holder = null;
			viewHost.unregisterSurface();
		}
	}

	@Override
	public void onBufferedAmountChange(long previousAmount) {
	}

	@Override
	public void onStateChange() {
		DataChannel dataChannel = channel;
		if (dataChannel != null && dataChannel.state() == DataChannel.State.CLOSED) closeScreen();
	}

	@Override
	public synchronized void onMessage(DataChannel.Buffer buffer) {
		ByteBuffer data = buffer.data;
		switch (data.get()) {
			case OPEN:
				header.index = data.getShort();
				// The task gets 2 while sharing is active, 1 otherwise.
				TaskExecutor.executor.execute(new BitmapUpdateTask(this, active ? 2 : 1));
				break;
			case CLOSE:
				closeFlag = data.getShort();
				active = false;
				TaskExecutor.executor.execute(new BitmapUpdateTask(this, 0));
				break;
			case SIZE:
				header.width = data.getShort();
				header.height = data.getShort();
				header.dpi = data.getShort();
				// A new bitmap is made only when the size changes; the same size keeps the picture
				// and its tiles.
				if (holder == null || holder.bitmap.getWidth() != header.width || holder.bitmap.getHeight() != header.height) {
					FrameHolder frameHolder = new FrameHolder();
					ScreenFrameInfo info = new ScreenFrameInfo();
					info.index = header.index;
					info.width = header.width;
					info.height = header.height;
					info.dpi = header.dpi;
					frameHolder.frameInfo = info;
					CertificateVerifier picture = new CertificateVerifier();
					picture.initBitmap(info.width, info.height);
					frameHolder.bitmap = (Bitmap) picture.content;
					// The new holder keeps the old surface, so the view goes on receiving
					// pictures.
					if (holder != null) frameHolder.surface = holder.surface;
					holder = frameHolder;
					viewHost.registerSurface(frameHolder);
				}
				break;
			case TILE:
				// Tiles that arrive before any SIZE are dropped.
				if (holder == null) break;
				int index = data.getShort(), width = data.getShort(), height = data.getShort();
				// Columns round up: a width of 1000 gives (1000 + 63) / 64 = 16 columns, so tile
				// 17 lands at x 64, y 64.
				int columns = (holder.bitmap.getWidth() + TILE_SIZE - 1) / TILE_SIZE;
				int[] pixels = new int[width * height];
				// The pixels follow the 7-byte header as big-endian ints, width * height of them.
				data.asIntBuffer().get(pixels);
				holder.bitmap.setPixels(pixels, 0, width, index % columns * TILE_SIZE, index / columns * TILE_SIZE, width, height);
				break;
			case FRAME:
				if (holder != null && holder.surface != null) {
					// Posts a copy, so later tiles can keep writing the bitmap while the UI shows
					// this frame.
					App.sActivity.runOnUiThread(new DispatchTask(holder.surface, holder.bitmap.copy(Bitmap.Config.ARGB_8888, false), 8));
				}
				break;
			case STOP:
				closeScreen();
				break;
		}
	}
}
