/*
 * Converts each video frame to an ARGB bitmap on the delivering thread. Then, on
 * TaskExecutor.executor, it cuts the bitmap into tiles, compares them with the previous picture
 * and pushes the result to every listener. running gates publishing between onStart and onStop,
 * and the remaining fields carry one picture's state to the next.
 */
package com.app.mobile;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.webrtc.VideoFrame;

/**
 * Turns the shared screen's frames into pictures split into tiles and hands each picture to the
 * subscribed remote canvases: a new or resized subscriber gets every tile, the others get the tiles
 * that changed. All list work runs on TaskExecutor.executor, like BitmapUpdateTask.
 */
public final class VideoFrameBuffer implements VideoFrameListener {
	public final ArrayList<RemoteCanvas> listeners = new ArrayList<>();
	public boolean running;
	public Bitmap lastBitmap;
	/** The last picture's tiles, all of them; tileCount is their number, frameIndex the picture's number. */
	public Tile[] lastTiles;
	public int tileCount;
	public int frameIndex;

	@Override
	public void onStart() {
		TaskExecutor.executor.execute(() -> running = true);
	}

	@Override
	public void onStop() {
		TaskExecutor.executor.execute(() -> {
			running = false;
			lastBitmap = null;
			// Clearing lastBitmap makes the first picture after a restart count as resized, so
			// every tile is sent again.
			for (RemoteCanvas canvas : listeners) new BitmapUpdateTask(canvas, 3).run();
		});
	}

	@Override
	public void onFrame(VideoFrame videoFrame) {
		// The conversion runs on the delivering thread, so only the finished bitmap crosses to the
		// executor.
		Bitmap bitmap = toBitmap(videoFrame.getBuffer().toI420());
		TaskExecutor.executor.execute(() -> publish(bitmap));
	}

	private static Bitmap toBitmap(VideoFrame.I420Buffer buffer) {
		int width = buffer.getWidth(), height = buffer.getHeight();
		ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
		int[] pixels = new int[width * height];
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				// BT.601 limited-range YUV to RGB in 8.8 fixed point; chroma is read at half
				// resolution both ways. Example: Y=16 and U=V=128 give c=128, d=e=0, and each
				// channel is 128>>8 = 0, which is black.
				int c = 298 * ((y.get(j * buffer.getStrideY() + i) & 0xff) - 16) + 128;
				int d = (u.get(j / 2 * buffer.getStrideU() + i / 2) & 0xff) - 128;
				int e = (v.get(j / 2 * buffer.getStrideV() + i / 2) & 0xff) - 128;
				int r = Math.max(0, Math.min(255, (c + 409 * e) >> 8));
				int g = Math.max(0, Math.min(255, (c - 100 * d - 208 * e) >> 8));
				int b = Math.max(0, Math.min(255, (c + 516 * d) >> 8));
				pixels[j * width + i] = 0xff000000 | r << 16 | g << 8 | b;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	private void publish(Bitmap bitmap) {
		if (!running) return;
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// Ceiling division keeps the partial edge tiles: a width of 100 with a tile size of 64
		// gives 2 columns, the second one 36 pixels wide.
		int size = RemoteCanvas.TILE_SIZE, columns = (width + size - 1) / size, rows = (height + size - 1) / size;
		boolean resized = lastBitmap == null || lastBitmap.getWidth() != width || lastBitmap.getHeight() != height;
		Tile[] tiles = new Tile[columns * rows];
		Tile[] changed = new Tile[tiles.length];
		int count = 0;
		for (int i = 0; i < tiles.length; i++) {
			Tile tile = new Tile();
			int x = i % columns * size, y = i / columns * size;
			tile.width = (short) Math.min(size, width - x);
			tile.height = (short) Math.min(size, height - y);
			int[] pixels = new int[tile.width * tile.height];
			bitmap.getPixels(pixels, 0, tile.width, x, y, tile.width, tile.height);
			ByteBuffer data = ByteBuffer.allocate(pixels.length * 4);
			data.asIntBuffer().put(pixels);
			tile.data = data.array();
			tiles[i] = tile;
			// When the picture is not resized its size matches lastBitmap, so lastTiles has the
			// same layout and index i covers the same region. changed stays null at unchanged
			// positions, and count counts the tiles that are set.
			if (resized || !Arrays.equals(tile.data, lastTiles[i].data)) {
				changed[i] = tile;
				count++;
			}
		}
		lastBitmap = bitmap;
		lastTiles = tiles;
		tileCount = tiles.length;
		frameIndex++;
		for (RemoteCanvas canvas : listeners) {
			if (!canvas.active || resized) {
				canvas.active = true;
				canvas.resize((short) width, (short) height);
				canvas.applyTiles(tiles, tileCount, frameIndex);
			} else {
				canvas.applyTiles(changed, count, frameIndex);
			}
		}
	}
}
