// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

public class RendererCommon {
	public interface RendererEvents {
		void onFirstFrameRendered();

		void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
	}
}
