// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
	private final long timestampUs;
	private final Map<String, RTCStats> stats;

	public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
		this.timestampUs = timestampUs;
		this.stats = stats;
	}

	public Map<String, RTCStats> getStatsMap() {
		return stats;
	}
}
