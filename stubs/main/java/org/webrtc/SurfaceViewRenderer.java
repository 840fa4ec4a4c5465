// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** Nothing is drawn: the stand-in keeps the last frame it was given. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
	private RendererCommon.RendererEvents events;
	private boolean mirror;
	private VideoFrame lastFrame;

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
		events = rendererEvents;
	}

	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}

	public void release() {
		lastFrame = null;
	}

	@Override
	public void onFrame(VideoFrame frame) {
		boolean first = lastFrame == null;
		lastFrame = frame;
		// The resolution is reported on every frame here; WebRTC reports it only when it changes.
		if (events != null) {
			if (first) events.onFirstFrameRendered();
			events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
		}
	}
}
