/*
 * Controls the flashlight through Camera2. On each call it finds the first camera id whose
 * characteristics report an available flash and sets that camera's torch mode.
 */
package com.app.mobile;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * The Camera2 flashlight: the torch mode of the first camera that has a flash unit.
 */
public final class Camera2TorchController implements TorchController {
	public final DeviceToolsManager manager;

	public Camera2TorchController(DeviceToolsManager manager) {
		this.manager = manager;
	}

	public static String findTorchCamera(CameraManager cameras) throws CameraAccessException {
		for (String id : cameras.getCameraIdList()) {
			// Boolean.TRUE.equals treats a missing FLASH_INFO_AVAILABLE value (null) as no flash.
			if (Boolean.TRUE.equals(cameras.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE)))
				return id;
		}
		return null;
	}

	@Override
	public boolean hasTorch() {
		try {
			return findTorchCamera((CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE)) != null;
		} catch (CameraAccessException e) {
			// If the camera list or characteristics cannot be read, the device is reported as
			// having no torch.
			return false;
		}
	}

	@Override
	public void setTorch(boolean on) {
		CameraManager cameras = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
		try {
			String id = findTorchCamera(cameras);
			// With no flash camera the request is silently ignored.
			if (id != null)
				cameras.setTorchMode(id, on);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
}
