// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import java.util.Map;

public class RTCStats {
	private final long timestampUs;
	private final String type, id;
	private final Map<String, Object> members;

	public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
		this.timestampUs = timestampUs;
		this.type = type;
		this.id = id;
		this.members = members;
	}

	public Map<String, Object> getMembers() {
		return members;
	}
}
