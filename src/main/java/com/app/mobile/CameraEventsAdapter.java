/*
 * Base for WebRTC camera event handlers that ignores close, disconnect, error, freeze and opening
 * events, leaving the interface's other callbacks to subclasses.
 */
package com.app.mobile;

import org.webrtc.CameraVideoCapturer;

public abstract class CameraEventsAdapter implements CameraVideoCapturer.CameraEventsHandler {

	@Override
	public final void onCameraClosed() {
	}

	@Override
	public final void onCameraDisconnected() {
	}

	@Override
	public final void onCameraError(String s) {
	}

	@Override
	public final void onCameraFreezed(String s) {
	}

	@Override
	public final void onCameraOpening(String s) {
	}

}
