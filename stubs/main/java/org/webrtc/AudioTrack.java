// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
	/** The microphone source of a local track; for a received track, the sending side's track. */
	final AudioSource source;
	final AudioTrack origin;

	AudioTrack(String id, AudioSource source, AudioTrack origin) {
		super(id);
		this.source = source;
		this.origin = origin;
	}

	double level() {
		if (origin != null) return enabled() ? origin.level() : 0;
		return enabled() && source != null ? AudioSource.microphoneLevel : 0;
	}
}
