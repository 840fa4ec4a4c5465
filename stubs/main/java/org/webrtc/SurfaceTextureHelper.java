// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

public class SurfaceTextureHelper {
	private final String threadName;

	private SurfaceTextureHelper(String threadName) {
		this.threadName = threadName;
	}

	public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
		return new SurfaceTextureHelper(threadName);
	}
}
