// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
	interface CameraEventsHandler {
		void onCameraError(String errorDescription);

		void onCameraDisconnected();

		void onCameraFreezed(String errorDescription);

		void onCameraOpening(String cameraName);

		void onFirstFrameAvailable();

		void onCameraClosed();
	}
}
