// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

public class Size {
	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
