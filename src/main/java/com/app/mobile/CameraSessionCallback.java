/*
 * Session state callback for CameraNewImpl. In both modes a configuration failure finishes the
 * activity with "Configure Failed.". On success, mode 0 stores the session, picks an AF mode from
 * the camera's focus support, applies flash settings and starts the repeating preview with
 * captureCallback. It also posts CameraRunnable 0 on the first configuration only, and skips all
 * of this if the device has already been closed. Any other mode stores the session, starts a plain
 * auto-mode repeating request with no callback, and posts CallStateTimeout 3 to the UI thread.
 */
package com.app.mobile;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
	public final CameraNewImpl camera;
	public final int mode;
	
    public CameraSessionCallback(CameraNewImpl camera, int mode) {
		this.mode = mode;
		this.camera = camera;
	}

	public final void onConfigureFailed(
			final CameraCaptureSession session) {
		switch (mode) {
		default:
			camera.activity.finishWithUri("Configure Failed.");
			return;
		case 0:
			camera.activity.finishWithUri("Configure Failed.");
		}
	}

	public final void onConfigured(
			CameraCaptureSession session) {
		switch (mode) {
		default:
			camera.captureSession = session;
			try {
				camera.requestBuilder.set(CaptureRequest.CONTROL_MODE,
						Integer.valueOf(CaptureRequest.CONTROL_MODE_AUTO));
				// No capture callback is passed here, so this session never drives the focus and
				// still-capture state machine.
				camera.captureSession.setRepeatingRequest(
						camera.requestBuilder.build(), null,
						camera.backgroundHandler);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
			camera.activity.runOnUiThread(new CallStateTimeout(3, this));
			return;
		case 0:
		}
		// A null device means the camera closed before configuration finished; the session is not
		// stored and no preview starts.
		if (camera.cameraDevice != null) {
			camera.captureSession = session;
			try {
				// Continuous-picture AF is preferred when available. Otherwise AUTO mode is used,
				// which leaves focus to explicit triggers sent by CameraCaptureCallback.
				if (camera.autoFocusSupported) {
					camera.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
							Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
				}
				else if (camera.focusSupported) {
					camera.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
							Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_AUTO));
				}
				// Flash settings are applied before the request is built, so the preview repeats
				// with them.
				camera.applyFlashSettings(camera.requestBuilder);
				camera.captureSession.setRepeatingRequest(
						camera.requestBuilder.build(),
						camera.captureCallback, camera.backgroundHandler);

			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
			// The previewing flag ensures CameraRunnable action 0 is posted only on the first
			// configuration.
			if (!camera.previewing) {
				camera.previewing = true;
				camera.activity
						.runOnUiThread(new CameraRunnable(camera, 0));
			}
		}
	}
}
