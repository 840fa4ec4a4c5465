// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

public abstract class MediaStreamTrack {
	private final String id;
	private volatile boolean enabled = true;

	MediaStreamTrack(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public boolean enabled() {
		return enabled;
	}

	public boolean setEnabled(boolean enable) {
		enabled = enable;
		return true;
	}
}
