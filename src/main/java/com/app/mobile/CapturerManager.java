/*
 * Owns the WebRTC screen capturer. startCapture asks the user for screen-capture permission and
 * replaces any earlier capturer with a new one on a SurfaceTextureHelper from the shared EGL
 * context. It starts that capturer at the display's pixel size. updateRotation must then be called
 * when the display may have turned: it re-applies captureSize with width and height swapped for 90
 * or 270 degrees, at 30 fps.
 */
package com.app.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import org.webrtc.EglBase;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;

public final class CapturerManager extends androidx.lifecycle.ListenerList {

	public ScreenCapturerAndroid capturer;
	public Size captureSize;
	/**
	 * -1 means no capturer or no rotation applied yet; every real rotation differs from it, so the
	 * next updateRotation call reformats.
	 */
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
			// Example: a captureSize of 1080x2340 at ROTATION_90 becomes a 2340x1080 format.
			if (newRotation == Surface.ROTATION_90 || newRotation == Surface.ROTATION_270) {
				int swap = width;
				width = height;
				height = swap;
			}
			capturer.changeCaptureFormat(width, height, 30);
		}
	}

	public final void startCapture() {
		Application application = App.sActivity.getApplication();
		MediaProjectionManager manager = (MediaProjectionManager)application.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		App.launchIntent(manager.createScreenCaptureIntent(), true, 9000);
		// The permission result is read from App.pendingResultCode and App.pendingResultIntent
		// right after the launch under request code 9000; anything but RESULT_OK leaves the old
		// capturer running.
		if (App.pendingResultCode == Activity.RESULT_OK) {
			// The earlier capturer is stopped and disposed so only one projection capture is live.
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
			// The metrics follow the current orientation, so swapping at 90 or 270 degrees stores
			// captureSize in the display's natural orientation, which updateRotation swaps back.
			if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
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
