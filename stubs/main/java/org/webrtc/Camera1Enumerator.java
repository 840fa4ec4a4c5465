// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

import java.nio.ByteBuffer;

/** Cameras through android.hardware.Camera: preview frames (NV21) are handed on as I420 frames. */
public class Camera1Enumerator {
	/**
	 * The argument is ignored: every frame here is an I420 buffer in memory, while WebRTC's class
	 * captures to textures when it is true.
	 */
	public Camera1Enumerator(boolean captureToTexture) {
	}

	public String[] getDeviceNames() {
		String[] names = new String[Camera.getNumberOfCameras()];
		// Names are just "Camera " and the index, and the eighth character onward is parsed back
		// as that index. WebRTC's names also give the facing and orientation.
		for (int i = 0; i < names.length; i++) names[i] = "Camera " + i;
		return names;
	}

	private static int facing(String deviceName) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(Integer.parseInt(deviceName.substring(7)), info);
		return info.facing;
	}

	public boolean isFrontFacing(String deviceName) {
		return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public boolean isBackFacing(String deviceName) {
		return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
		return new Capturer(Integer.parseInt(deviceName.substring(7)), eventsHandler);
	}

	private static final class Capturer implements CameraVideoCapturer, Camera.PreviewCallback {
		private final int index;
		private final CameraEventsHandler events;
		private CapturerObserver observer;
		private Camera camera;
		private boolean firstFrame;

		Capturer(int index, CameraEventsHandler events) {
			this.index = index;
			this.events = events;
		}

		@Override
		public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
			observer = capturerObserver;
		}

		@Override
		public void startCapture(int width, int height, int framerate) {
			events.onCameraOpening("Camera " + index);
			camera = Camera.open(index);
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(width, height);
			parameters.setPreviewFrameRate(framerate);
			camera.setParameters(parameters);
			camera.setPreviewCallback(this);
			camera.startPreview();
			firstFrame = true;
			observer.onCapturerStarted(true);
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			Camera.Size size = cam.getParameters().getPreviewSize();
			int w = size.width, h = size.height;
			if (data == null || data.length < w * h * 3 / 2) return;
			JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
			buffer.getDataY().put(data, 0, w * h);
			ByteBuffer u = buffer.getDataU(), v = buffer.getDataV();
			for (int i = w * h; i + 1 < w * h + (w / 2) * (h / 2) * 2; i += 2) {
				v.put(data[i]);
				u.put(data[i + 1]);
			}
			if (firstFrame) {
				firstFrame = false;
				events.onFirstFrameAvailable();
			}
			observer.onFrameCaptured(new VideoFrame(buffer, 0, System.nanoTime()));
		}

		@Override
		public void stopCapture() {
			if (camera == null) return;
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			observer.onCapturerStopped();
			events.onCameraClosed();
		}

		@Override
		public void changeCaptureFormat(int width, int height, int framerate) {
			stopCapture();
			startCapture(width, height, framerate);
		}

		@Override
		public void dispose() {
		}
	}
}
