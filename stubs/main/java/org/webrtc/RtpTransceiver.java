// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import java.util.List;

public class RtpTransceiver {
	public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

	public static final class RtpTransceiverInit {
		final RtpTransceiverDirection direction;
		final List<String> streamIds;
		final List<RtpParameters.Encoding> sendEncodings;

		public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds, List<RtpParameters.Encoding> sendEncodings) {
			this.direction = direction;
			this.streamIds = streamIds;
			this.sendEncodings = sendEncodings;
		}
	}

	private final RtpSender sender;

	RtpTransceiver(RtpSender sender) {
		this.sender = sender;
	}

	public RtpSender getSender() {
		return sender;
	}
}
