/*
 * Applies the scanner's preview size and focus mode to an open camera, and reads or switches its
 * torch through the flash mode. Each change is made on the Parameters object the camera returns
 * and only takes effect once it is set back on the camera.
 */
package config;

import android.graphics.Point;
import android.hardware.Camera;

import com.google.zxing.client.android.CaptureActivity;

import java.util.List;

/**
 * Camera parameters of the scanner: preview size (cameraResolution, chosen by CameraManager),
 * focus mode and torch.
 */
public final class CameraConfigurationManager {
	public final CaptureActivity context;
	public Point cameraResolution;

	public CameraConfigurationManager(CaptureActivity context) {
		this.context = context;
	}

	/** Safe mode keeps to plain autofocus; otherwise continuous picture focus is preferred. */
	public void setDesiredCameraParameters(boolean safeMode, Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// cameraResolution must be set before this call, since its fields are read directly.
		Point resolution = cameraResolution;
		parameters.setPreviewSize(resolution.x, resolution.y);
		List<String> focusModes = parameters.getSupportedFocusModes();
		// When the camera lists no focus modes, or neither wanted mode is supported, the focus
		// mode is left unchanged.
		if (focusModes != null) {
			if (!safeMode && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.setParameters(parameters);
	}

	public boolean getTorchState(Camera camera) {
		if (camera == null)
			return false;
		String flashMode = camera.getParameters().getFlashMode();
		// FLASH_MODE_ON also counts as lit, so either mode reports true.
		return Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode) || Camera.Parameters.FLASH_MODE_ON.equals(flashMode);
	}

	public void setTorch(boolean on, Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		List<String> flashModes = parameters.getSupportedFlashModes();
		String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		// A mode the camera does not list leaves the camera untouched, and no error is raised.
		if (flashModes != null && flashModes.contains(mode)) {
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}
}
