package com.app.mobile;

/**
 * Action 0 (UI thread): the capture controls follow the preview state. Action 1: the delayed
 * focus task resumes the repeating preview request. Action 2 (UI thread): the device is open, so a
 * preview surface that already exists gets its session.
 */
public final class CameraRunnable implements Runnable {
	/**
	 * Every action other than 0 and 2 resumes the repeating request, not only action 1.
	 */
	public final CameraNewImpl camera;
	public final int action;

	public CameraRunnable(CameraNewImpl camera, int action) {
		this.camera = camera;
		this.action = action;
	}

	@Override
	public void run() {
		switch (action) {
		case 0:
			camera.activity.setupControls(camera.previewing);
			break;
		case 2:
			CameraPreview preview = camera.previewView;
			// A missing view, or one whose surface is not yet available, is left alone here.
			if (preview != null && preview.isAvailable()) {
				preview.layoutSize = null;
				preview.configureTransform(preview.getWidth(), preview.getHeight());
			}
			break;
		default:
			CameraNewImpl.resumeRepeating(camera);
			break;
		}
	}
}
