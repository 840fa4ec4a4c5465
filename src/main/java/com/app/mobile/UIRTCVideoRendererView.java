/*
 * Shows a WebRTC video track through one SizedVideoRenderer child, created on the first
 * addVideoTrack with the shared EGL context. The renderer is attached to the track as a sink, and
 * trackId keeps the track's id, or -1 for none. Hiding the view detaches the child and the sink,
 * and showing it reattaches them. Mode 1 fills the bounds and any other mode fits the video by
 * aspect ratio.
 */
package com.app.mobile;

import org.webrtc.VideoTrack;

public class UIRTCVideoRendererView extends UIView {
	public SizedVideoRenderer renderer;
	public boolean mirror = false;
	public int videoMode = 1;
	public int trackId = -1;

	@Override
	public final void doSyncChildren(IView[] views) {
	}

	public void addVideoTrack(long trackId, boolean screen) {
		if(renderer == null) {
			renderer = new SizedVideoRenderer(App.sActivity.getApplicationContext());
			var rootEgl = WebRtcRegistry.getInstance().eglBase;
			renderer.init(rootEgl.getEglBaseContext(), null);
			// Camera-style views go above other surfaces as a media overlay; screen tracks do not.
			renderer.setZOrderMediaOverlay(!screen);
			renderer.setMirror(mirror);
			addView(renderer);
		} else {
			// A later call first removes the renderer from the previous track, so only one track
			// feeds it.
			removeCurrentSink();
			this.trackId = -1;
		}
		int tid = (int)trackId;
		VideoTrack vtrack = WebRtcRegistry.getInstance().videoTracks.get(tid);
		if(vtrack != null) {
			var sink = renderer;
			// Resetting the size lets the renderer take the new track's frame size. If the track
			// is not found, trackId stays -1.
			sink.size.width = 0;
			sink.size.height = 0;
			vtrack.addSink(sink);
			this.trackId = tid;
		}
		renderer.requestLayout();
	}

	public final void layoutVideo() {
		if(renderer == null) return;
		if(videoMode == 1) {
			renderer.layout(0, 0, Math.round(boundsRight), Math.round(boundsBottom));
			return;
		}
		// fit the video into the view keeping its aspect ratio
		var vsize = renderer.getSize();
		// For example, 640x480 video (aspect 1.33) in a 300x300 view (aspect 1.0) is wider, so it
		// gets width 300, height 225 and padY 38, giving layout(0, 38, 300, 263).
		float videoAspect = (float)vsize.width / (float)vsize.height;
		float viewAspect = boundsRight / boundsBottom;
		float width, height;
		int padX = 0;
		int padY = 0;
		if(videoAspect > viewAspect) {
			width = boundsRight;
			height = width / videoAspect;
			padY = Math.round((boundsBottom - height) / 2f);
		} else {
			height = boundsBottom;
			width = height * videoAspect;
			padX = Math.round((boundsRight - width) / 2f);
		}
		renderer.layout(padX, padY, Math.round(width) + padX, Math.round(height) + padY);
	}

	@Override
	public void setVisible(boolean state) {
		super.setVisible(state);
		if(renderer == null) return;
		// The renderer is re-added only when it is absent, and only if a track was set before
		// hiding.
		if(state && trackId != -1 && getChildCount() == 0) {
			addView(renderer);
			int tid = trackId;
			VideoTrack vtrack = WebRtcRegistry.getInstance().videoTracks.get(tid);
			if(vtrack != null) {
				var sink = renderer;
				sink.size.width = 0;
				sink.size.height = 0;
				vtrack.addSink(sink);
				trackId = tid;
			}
		} else if(!state && getChildCount() == 1) {
			removeView(renderer);
			removeCurrentSink();
		}
	}

	public UIRTCVideoRendererView(long nativeHandle) {
		super(App.sActivity.getApplicationContext());
		nativeView = nativeHandle;
	}

	public static IView create(long nativeHandle) {
		return new UIRTCVideoRendererView(nativeHandle);
	}

	@Override
	public final void detachNative() {
		if(renderer != null) {
			// The renderer is removed from its sink before release, so the track no longer feeds
			// it.
			if(getChildCount() == 1) removeView(renderer);
			removeCurrentSink();
			renderer.release();
			renderer = null;
		}
		super.detachNative();
	}

	@Override
	public final void setBounds(float x, float y, float right, float bottom) {
		// Relayout happens only when the size changes. The position is applied by scrolling the
		// content to (x, y).
		if(boundsRight != right || boundsBottom != bottom) {
			boundsRight = right;
			boundsBottom = bottom;
			if(getChildCount() > 0) {
				layoutVideo();
				renderer.requestLayout();
			}
		}
		boundsLeft = x;
		boundsTop = y;
		scrollTo(Math.round(x), Math.round(y));
	}

	public void setMirror(boolean value) {
		mirror = value;
		if(renderer != null) renderer.setMirror(value);
	}

	public void setVideoMode(int mode) {
		videoMode = mode;
		layoutVideo();
	}

	@Override
	public final void traceViews(int depth) {
	}

	/**
	 * trackId is left as is. Callers that drop the track reset it themselves.
	 */
	public final void removeCurrentSink() {
		if(trackId != -1) {
			var registry = WebRtcRegistry.getInstance();
			int tid = trackId;
			VideoTrack vtrack = registry.videoTracks.get(tid);
			if(vtrack != null) vtrack.removeSink(renderer);
		}
	}
}
