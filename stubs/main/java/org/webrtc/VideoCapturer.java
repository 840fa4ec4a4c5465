// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
	void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

	void startCapture(int width, int height, int framerate);

	void stopCapture() throws InterruptedException;

	void changeCaptureFormat(int width, int height, int framerate);

	void dispose();
}
