package com.app.mobile;

import android.hardware.camera2.CameraDevice;

/**
 * Releases the open lock of CameraNewImpl.openCamera; once the device is open the preview session
 * is started as soon as the preview surface exists.
 */
public final class CameraStateCallback extends CameraDevice.StateCallback {
	public final CameraNewImpl camera;

	public CameraStateCallback(CameraNewImpl camera) {
		this.camera = camera;
	}

	@Override
	public void onOpened(CameraDevice device) {
		camera.cameraLock.release();
		camera.cameraDevice = device;
		CameraPreview preview = camera.previewView;
		if (preview != null && preview.isAvailable()) {
			preview.layoutSize = null;
			preview.configureTransform(preview.getWidth(), preview.getHeight());
		}
	}

	@Override
	public void onDisconnected(CameraDevice device) {
		camera.cameraLock.release();
		device.close();
		camera.cameraDevice = null;
	}

	@Override
	public void onError(CameraDevice device, int error) {
		onDisconnected(device);
		camera.activity.finishWithUri("Camera error " + error + ".");
	}
}
