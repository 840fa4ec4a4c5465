package com.app.mobile;

import android.hardware.camera2.CameraDevice;

/**
 * Releases the open lock of CameraNewImpl.openCamera; once the device is open the preview session
 * is started (on the UI thread) if the preview surface already exists, else when it appears.
 */
public final class CameraStateCallback extends CameraDevice.StateCallback {
	public final CameraNewImpl camera;

	public CameraStateCallback(CameraNewImpl camera) {
		this.camera = camera;
	}

	@Override
	public void onOpened(CameraDevice device) {
		// Each outcome (opened, disconnected or error) releases the open lock, so openCamera never
		// stays blocked.
		camera.cameraLock.release();
		camera.cameraDevice = device;
		camera.activity.runOnUiThread(new CameraRunnable(camera, 2));
	}

	@Override
	public void onDisconnected(CameraDevice device) {
		camera.cameraLock.release();
		device.close();
		camera.cameraDevice = null;
	}

	@Override
	public void onError(CameraDevice device, int error) {
		// An error is first handled as a disconnect, releasing the lock and closing the device,
		// then ends the activity.
		onDisconnected(device);
		camera.activity.finishWithUri("Camera error " + error + ".");
	}
}
