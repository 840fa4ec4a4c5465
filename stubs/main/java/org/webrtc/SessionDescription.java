// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

public class SessionDescription {
	public enum Type { OFFER, PRANSWER, ANSWER, ROLLBACK }

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
