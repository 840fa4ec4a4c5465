package com.app.mobile;

import android.app.Application;
import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Display;

import org.webrtc.EglBase;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;

public final class CapturerManager extends androidx.lifecycle.ListenerList {

	public ScreenCapturerAndroid capturer;
	public Size captureSize;
	public int rotation = -1;

	public final void updateRotation() {
		int newRotation;
		if (capturer == null) {
			rotation = -1;
		} else if (rotation != (newRotation = App.sActivity.getWindowManager().getDefaultDisplay().getRotation())) {
			rotation = newRotation;
			Size size = captureSize;
			int width = size.width;
			int height = size.height;
			if (newRotation == 1 || newRotation == 3) {
				int swap = width;
				width = height;
				height = swap;
			}
			capturer.changeCaptureFormat(width, height, 30);
		}
	}

	public final void startCapture() {
		Application application = App.sActivity.getApplication();
		MediaProjectionManager manager = (MediaProjectionManager)application.getSystemService("media_projection");
		App.launchIntent(manager.createScreenCaptureIntent(), true, 9000);
		// -1 is Activity.RESULT_OK
		if (App.pendingResultCode == -1) {
			if (capturer != null) {
				capturer.stopCapture();
				capturer.dispose();
			}
			capturer = new ScreenCapturerAndroid(App.pendingResultIntent, new MediaProjectionCallback());
			EglBase eglBase = WebRtcRegistry.getInstance().eglBase;
			SurfaceTextureHelper helper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
			capturer.initialize(helper, App.sActivity.getApplicationContext(), new ScreenCapturerObserver(this));
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = App.sActivity.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			int displayRotation = display.getRotation();
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			if (displayRotation == 1 || displayRotation == 3) {
				int swap = width;
				width = height;
				height = swap;
			}
			captureSize = new Size(width, height);
			capturer.startCapture(captureSize.width, captureSize.height, 0);
		}
	}

	public CapturerManager() {
		super(1);
	}
}
