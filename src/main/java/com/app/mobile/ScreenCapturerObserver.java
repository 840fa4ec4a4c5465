package com.app.mobile;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

/**
 * Hands the screen capturer's start, stop and frames on to every listener of the capturer manager.
 */
public final class ScreenCapturerObserver implements CapturerObserver {
	public final CapturerManager manager;

	public ScreenCapturerObserver(CapturerManager manager) {
		this.manager = manager;
	}

	@Override
	public void onCapturerStarted(boolean success) {
		// Every listener gets onStart whatever success is; each must be a VideoFrameListener or
		// the cast throws.
		for (Object listener : manager.listeners) ((VideoFrameListener) listener).onStart();
	}

	@Override
	public void onCapturerStopped() {
		for (Object listener : manager.listeners) ((VideoFrameListener) listener).onStop();
	}

	@Override
	public void onFrameCaptured(VideoFrame frame) {
		for (Object listener : manager.listeners) ((VideoFrameListener) listener).onFrame(frame);
	}
}
