// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
	final boolean isScreencast;
	final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
	int outWidth, outHeight, outFps;
	private final CapturerObserver observer = new CapturerObserver() {
		@Override
		public void onCapturerStarted(boolean success) {
		}

		@Override
		public void onCapturerStopped() {
		}

		@Override
		public void onFrameCaptured(VideoFrame frame) {
			for (VideoTrack track : tracks) track.deliver(frame);
		}
	};

	VideoSource(boolean isScreencast) {
		this.isScreencast = isScreencast;
	}

	public CapturerObserver getCapturerObserver() {
		return observer;
	}

	public void adaptOutputFormat(int width, int height, int fps) {
		outWidth = width;
		outHeight = height;
		outFps = fps;
	}
}
