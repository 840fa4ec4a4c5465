/*
 * Capture callback that drives a still-picture sequence through camera.focusState. In state 1 it
 * waits for autofocus to settle, and in states 2 and 3 it waits for the exposure precapture to
 * start and then finish. Reaching state 4 builds a still-capture request and sends it with a new
 * mode-1 callback, which ignores completed results. When focusState is 0 and the camera only
 * supports triggered focus, each change in the AF state either starts a focus scan or resumes the
 * preview. A focus scan moves focusState to 1 and schedules focusTask after 2 seconds.
 */
package com.app.mobile;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

public final class CameraCaptureCallback extends CameraCaptureSession.CaptureCallback {
	public final CameraNewImpl camera;
	public final int mode;

	public CameraCaptureCallback(CameraNewImpl camera, int mode) {
		this.mode = mode;
		this.camera = camera;
	}

	public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
		if (mode != 0)
			return;

		// This is the camera's shared mode-0 callback, reused for follow-up requests so their
		// results come back into this state machine.
		CameraCaptureCallback callback = camera.captureCallback;
		if (camera.focusState != 0) {
			switch (camera.focusState) {
			case 1: {
				Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
				if (afState != null) {
					// The method waits for a later result unless AF is locked (focused or not),
					// inactive, or still in passive scan on a camera without focus support.
					if (afState.intValue() != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
							&& afState.intValue() != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
							&& afState.intValue() != CaptureResult.CONTROL_AF_STATE_INACTIVE
							&& (afState.intValue() != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN || camera.focusSupported))
						return;
					Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
					// A null AE state counts as converged. Any other unconverged state starts a
					// precapture metering trigger, moves to state 2 and waits.
					if (aeState != null && aeState.intValue() != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
						try {
							camera.applyFlashSettings(camera.requestBuilder);
							camera.requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, Integer.valueOf(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START));
							camera.focusState = 2;
							// The precapture trigger goes out as a one-off capture, so it fires
							// once and not on every repeated frame.
							camera.captureSession.capture(camera.requestBuilder.build(), callback, camera.backgroundHandler);
						} catch (CameraAccessException e) {
							e.printStackTrace();
						}
						return;
					}
					camera.focusState = 4;
				}
				break;
			}
			case 2: {
				Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
				// A null AE state, PRECAPTURE or FLASH_REQUIRED means precapture has begun or was
				// never reported, so the machine moves to state 3.
				if (aeState == null || aeState.intValue() == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState.intValue() == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
					camera.focusState = 3;
					return;
				}
				// Any other AE state except CONVERGED keeps state 2 and waits for the next result.
				if (aeState.intValue() != CaptureResult.CONTROL_AE_STATE_CONVERGED)
					return;
				camera.focusState = 4;
				break;
			}
			case 3: {
				Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
				// State 3 waits only while AE still reports PRECAPTURE; any other or null state
				// means metering is done.
				if (aeState != null && aeState.intValue() == CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
					return;
				camera.focusState = 4;
				break;
			}
			default:
				return;
			}

			// Focus and exposure have settled: capture the still picture
			CameraDevice device = camera.cameraDevice;
			// Without an open device, no still request is sent and focusState stays at 4.
			if (device != null) {
				try {
					CaptureRequest.Builder captureRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
					captureRequestBuilder.addTarget(camera.imageReader.getSurface());
					captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
					captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
							CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
					camera.applyFlashSettings(captureRequestBuilder);
					// camera.jpegQuality and camera.monochrome set the JPEG quality and a mono or
					// normal effect for this shot only.
					captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, camera.jpegQuality);
					captureRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE,
							camera.monochrome ? CaptureRequest.CONTROL_EFFECT_MODE_MONO :
									CaptureRequest.CONTROL_EFFECT_MODE_OFF);
					CameraCaptureCallback stillCallback = new CameraCaptureCallback(camera, 1);
					CaptureRequest captureRequest = captureRequestBuilder.build();
					// The repeating preview request is stopped before the single still request is
					// queued.
					camera.captureSession.stopRepeating();
					// A null handler delivers the still callback on the calling thread's looper,
					// not on backgroundHandler.
					camera.captureSession.capture(captureRequest, stillCallback, null);
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}
			}
		} else if (!camera.autoFocusSupported && camera.focusSupported) {
			Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
			// Reacts only when the AF state changes, because lastAfState holds the previous AF
			// state here.
			if (afState != null && !afState.equals(camera.lastAfState)) {
				switch (afState.intValue()) {
				case CaptureResult.CONTROL_AF_STATE_INACTIVE:
				case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
				case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
					if (camera.captureSession != null)
						try {
							// The repeating preview is set with trigger IDLE, so repeated frames
							// do not re-trigger focus. START then goes out in a single capture,
							// which begins one AF scan tracked as state 1.
							camera.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_IDLE));
							camera.captureSession.setRepeatingRequest(camera.requestBuilder.build(), callback, camera.backgroundHandler);
							camera.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START));
							camera.focusState = 1;
							camera.captureSession.capture(camera.requestBuilder.build(), callback, camera.backgroundHandler);
						} catch (Exception e) {
							e.printStackTrace();
						}
					// focusTask is scheduled even when there is no capture session, so it always
					// runs 2 seconds after a settled AF state.
					camera.mainHandler.postDelayed(camera.focusTask, 2000L);
					break;
				case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
					// A failed AF lock skips the still sequence and only resumes the repeating
					// preview.
					CameraNewImpl.resumeRepeating(camera);
				}
			}
			// The state is stored even when null, so a later non-null state always counts as a
			// change.
			camera.lastAfState = afState;
		}
	}

	public final void onCaptureProgressed(
			CameraCaptureSession session,
			CaptureRequest request,
			CaptureResult partialResult) {
		// Mode-0 callbacks ignore partial results; other modes defer to the base class.
		switch (mode) {
		case 0:
			break;
		default:
			super.onCaptureProgressed(session, request, partialResult);
		}
	}
}
