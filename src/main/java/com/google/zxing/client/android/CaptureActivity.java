/*
 * Builds the scanner screen in code and ties the camera, the decoding handler, orientation
 * tracking and an idle timeout to the activity lifecycle. onResume creates a new
 * CaptureActivityHandler and opens the camera, finishing the activity if that throws. onPause
 * stops the handler, then cancels autofocus and releases the camera. The rotation observer
 * switches the orientation listener on or off with the system auto-rotate setting.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alert.ScanFeedback;

import app.scan.CaptureActivityHandler;

import com.app.mobile.OrientationListener;
import com.app.mobile.Utils;
import com.google.zxing.client.android.oldcamera.CameraManager;
import com.ndu.IE2024timing.R;

/**
 * Barcode scanner: the back camera's preview fills main_layout under the viewfinder; each accepted
 * result is broadcast as com.zxing.scanner.BARCODE_RECEIVED by CaptureActivityHandler. Extras:
 * "barcode_types" (int[] of format codes 1..17, all when absent), "status_text".
 */
public final class CaptureActivity extends Activity {
	public CaptureActivityHandler handler;
	public CameraManager cameraManager;
	public ViewfinderView viewfinderView;
	public InactivityTimer inactivityTimer;
	public ScanFeedback beepManager;
	public final Canvas canvas = new Canvas();
	public final Paint paint = new Paint();
	public String statusText;
	public TextView statusView;
	public View headerView;
	public ImageView resultBitmapView;
	public RelativeLayout resultContainer;
	public int orientation;
	public int[] barcodeTypes;
	public OrientationListener orientationListener;
	/** For OrientationListener: the sensed orientation waiting, the requested one, when the waiting one changed (0: none), whether rotation is locked, and the watcher of that setting. */
	public int pendingOrientation, currentOrientation;
	public long orientationChangedAt;
	public boolean rotationLocked;
	public ContentObserver rotationObserver;

	/**
	 * Multi-window mode exists only from API 24; older systems always get false.
	 */
	public static boolean isInMultiWindowMode(Activity activity) {
		return Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode();
	}

	/** Screen orientation for a display rotation index 0..3. */
	public int mapRotationToOrientation(int rotation) {
		return Utils.mapRotationToOrientation(rotation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		// When the extra is missing, every format is used: codes 1 through 17 are filled in.
		barcodeTypes = intent.getIntArrayExtra("barcode_types");
		if (barcodeTypes == null) {
			barcodeTypes = new int[17];
			for (int i = 0; i < 17; i++)
				barcodeTypes[i] = i + 1;
		}
		statusText = intent.getStringExtra("status_text");

		FrameLayout mainLayout = new FrameLayout(this);
		mainLayout.setId(R.id.main_layout);
		viewfinderView = new ViewfinderView(this);
		mainLayout.addView(viewfinderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		resultContainer = new RelativeLayout(this);
		mainLayout.addView(resultContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		resultBitmapView = new ImageView(this);
		statusView = new TextView(this);
		statusView.setTextColor(0xffffffff);
		statusView.setGravity(Gravity.CENTER);
		if (statusText != null)
			statusView.setText(statusText);
		// headerView is the status line itself, laid over the viewfinder at the top.
		headerView = statusView;
		mainLayout.addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		setContentView(mainLayout);

		cameraManager = new CameraManager(this);
		inactivityTimer = new InactivityTimer(this);
		beepManager = new ScanFeedback(this);
		// An alpha of 0xc0 is about 75% opaque.
		paint.setColor(0xc099cc00);
		rotationObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// ACCELEROMETER_ROTATION is 0 when auto-rotate is off; the default of 0 treats a
				// missing setting as locked.
				rotationLocked = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
				if (rotationLocked)
					orientationListener.disable();
				else
					orientationListener.enable();
			}
		};
		orientationListener = new OrientationListener(this, this);
		// currentOrientation is read after OrientationListener has been built, so any value its
		// constructor sets is taken.
		orientation = currentOrientation;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new handler is made on each resume because onPause quits the old one and drops it.
		handler = new CaptureActivityHandler(this, cameraManager, barcodeTypes);
		try {
			cameraManager.openCamera();
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Without a camera the scanner cannot work, so the activity closes; the orientation
			// listener and the timer are then not started.
			finish();
			return;
		}
		orientationListener.enable();
		inactivityTimer.onActivity();
	}

	@Override
	public void onPause() {
		if (handler != null) {
			// The handler is stopped first, before the camera it works with is released below.
			handler.quitSynchronously();
			handler = null;
		}
		// Both references are nulled after use so that the next onResume starts from a clean
		// state.
		if (cameraManager.autoFocusManager != null) {
			cameraManager.autoFocusManager.cancelFocus();
			cameraManager.autoFocusManager = null;
		}
		if (cameraManager.camera != null) {
			cameraManager.camera.release();
			cameraManager.camera = null;
		}
		orientationListener.disable();
		// Stops the five-minute close while paused; onResume starts it again.
		inactivityTimer.cancel();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = currentOrientation;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(rotationObserver);
		beepManager.close();
		super.onDestroy();
	}
}
