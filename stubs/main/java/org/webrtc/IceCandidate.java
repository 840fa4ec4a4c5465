// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

public class IceCandidate {
	public final String sdpMid;
	public final int sdpMLineIndex;
	public final String sdp;

	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
	}
}
