// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
	private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
	/** What a received track has got so far: frame count and the last frame size (read by getStats). */
	long frames;
	int width, height;

	VideoTrack(String id) {
		super(id);
	}

	public void addSink(VideoSink sink) {
		sinks.addIfAbsent(sink);
	}

	public void removeSink(VideoSink sink) {
		sinks.remove(sink);
	}

	void deliver(VideoFrame frame) {
		if (!enabled()) return;
		frames++;
		width = frame.getRotatedWidth();
		height = frame.getRotatedHeight();
		for (VideoSink sink : sinks) sink.onFrame(frame);
	}
}
