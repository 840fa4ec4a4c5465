// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.nio.ByteBuffer;

/**
 * The process can't read the device screen, so "the screen" is what this process's windows show: every
 * 100 ms, on the UI thread, the root views are drawn into a bitmap of the capture size and handed on as
 * an I420 frame.
 */
public class ScreenCapturerAndroid implements VideoCapturer, Runnable {
	private final Intent permissionData;
	private final MediaProjection.Callback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CapturerObserver observer;
	private volatile int width, height;
	private volatile boolean capturing;

	public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
		permissionData = mediaProjectionPermissionResultData;
		callback = mediaProjectionCallback;
	}

	@Override
	public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
		observer = capturerObserver;
	}

	@Override
	public void startCapture(int width, int height, int ignoredFramerate) {
		this.width = width;
		this.height = height;
		capturing = true;
		observer.onCapturerStarted(true);
		handler.post(this);
	}

	@Override
	public void run() {
		if (!capturing) return;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View root = windows.getRootView(name);
			if (root != null && root.isShown()) root.draw(canvas);
		}
		// Frames are I420 buffers with rotation 0 here, not texture frames as in WebRTC's screen
		// capturer.
		observer.onFrameCaptured(new VideoFrame(toI420(bitmap), 0, System.nanoTime()));
		handler.postDelayed(this, 100);
	}

	private static JavaI420Buffer toI420(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
		ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
		int cw = (w + 1) / 2;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = argb[j * w + i], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				y.put(j * w + i, (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16));
				if ((i & 1) == 0 && (j & 1) == 0) {
					u.put(j / 2 * cw + i / 2, (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128));
					v.put(j / 2 * cw + i / 2, (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128));
				}
			}
		}
		return buffer;
	}

	@Override
	public void stopCapture() {
		capturing = false;
		handler.removeCallbacks(this);
		observer.onCapturerStopped();
		// The callback is called directly here; WebRTC stops the MediaProjection, which then
		// reports onStop.
		callback.onStop();
	}

	@Override
	public void changeCaptureFormat(int width, int height, int ignoredFramerate) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void dispose() {
	}
}
