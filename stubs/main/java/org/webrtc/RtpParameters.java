// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import java.util.List;

public class RtpParameters {
	public static class Encoding {
		public String rid;
		public boolean active;
		public Double scaleResolutionDownBy;
		public Integer maxBitrateBps;

		public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
			this.rid = rid;
			this.active = active;
			this.scaleResolutionDownBy = scaleResolutionDownBy;
		}
	}

	public final List<Encoding> encodings;

	RtpParameters(List<Encoding> encodings) {
		this.encodings = encodings;
	}
}
