package com.app.mobile;

/**
 * A flashlight that DeviceToolsManager can switch.
 */
public interface TorchController {
	/**
	 * True when the device has a flashlight that setTorch can switch.
	 */
	boolean hasTorch();

	void setTorch(boolean on);
}
