package com.app.mobile;

import android.content.Context;
import android.view.ViewParent;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/**
 * A renderer that keeps the size of the frames it shows; a new size lays its parent view out again.
 */
public final class SizedVideoRenderer extends SurfaceViewRenderer {
	public final Size size = new Size(0, 0);

	public SizedVideoRenderer(Context context) {
		super(context);
	}

	public Size getSize() {
		return size;
	}

	@Override
	public void onFrame(VideoFrame frame) {
		// Rotated size, so a 640x480 frame turned 90 degrees counts as 480x640.
		int width = frame.getRotatedWidth();
		int height = frame.getRotatedHeight();
		if (size.width != width || size.height != height) {
			size.width = width;
			size.height = height;
			ViewParent parent = getParent();
			// The relayout runs on the UI thread, and only when the parent is a
			// UIRTCVideoRendererView.
			if (parent instanceof UIRTCVideoRendererView) App.sActivity.runOnUiThread(new UiRunnable(3, parent));
		}
		// Every frame goes on to rendering, whether the size changed or not.
		super.onFrame(frame);
	}
}
