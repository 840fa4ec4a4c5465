package common;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;

import com.google.zxing.client.android.oldcamera.CameraManager;

import config.CameraConfigurationManager;

/**
 * One-shot preview callback: the frame goes once to handler as message, with the framing rect in
 * the frame's own (sensor) axes; then the handler is cleared until the next request.
 */
public final class PreviewCallback implements Camera.PreviewCallback {
	public final CameraConfigurationManager configManager;
	public final CameraManager cameraManager;
	public Handler handler;
	public int message;

	public PreviewCallback(CameraConfigurationManager configManager, CameraManager cameraManager) {
		this.configManager = configManager;
		this.cameraManager = cameraManager;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Point resolution = configManager.cameraResolution;
		// Read once, so the check and the send use the same handler.
		Handler target = handler;
		if (resolution != null && target != null) {
			Rect rect = cameraManager.getFramingRectInPreview();
			// With no framing rect yet, an empty rect is sent, never null.
			if (rect == null)
				rect = new Rect();
			else if (cameraManager.getDisplayOrientation() % 180 != 0)
				rect = new Rect(rect.top, rect.left, rect.bottom, rect.right);
			target.obtainMessage(message, new DecodeRequest(data, resolution.x, resolution.y, rect)).sendToTarget();
			// Cleared so later frames are dropped until handler is set again.
			handler = null;
		}
	}
}
