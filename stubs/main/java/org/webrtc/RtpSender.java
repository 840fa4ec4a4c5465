// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
	private final MediaStreamTrack track;
	private volatile RtpParameters parameters;
	/** The far side's track that this sender feeds once the connection is up. */
	VideoTrack remote;
	final VideoSink forward = frame -> {
		VideoTrack target = remote;
		if (target != null && anyActive()) target.deliver(frame);
	};

	RtpSender(MediaStreamTrack track, List<RtpParameters.Encoding> encodings) {
		this.track = track;
		this.parameters = new RtpParameters(new ArrayList<>(encodings));
	}

	private boolean anyActive() {
		for (RtpParameters.Encoding e : parameters.encodings) if (e.active) return true;
		return false;
	}

	public MediaStreamTrack track() {
		return track;
	}

	public RtpParameters getParameters() {
		return new RtpParameters(new ArrayList<>(parameters.encodings));
	}

	/**
	 * This always succeeds here; WebRTC can reject parameters and return false.
	 */
	public boolean setParameters(RtpParameters parameters) {
		this.parameters = parameters;
		return true;
	}
}
