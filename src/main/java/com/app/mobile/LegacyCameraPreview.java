/*
 * Shows a legacy Camera preview on a SurfaceView. It picks a preview size that fits the screen and
 * matches a target aspect ratio, then sizes the view to match. The layout size is computed once in
 * surfaceChanged, used by onMeasure, and cleared when the surface is destroyed so the next surface
 * computes it again. After the preview starts it may rotate the capture activity's controls.
 */
package com.app.mobile;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public final class LegacyCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	public final Camera camera;
	public final Point viewSize = new Point();
	public Camera.Size chosenSize;
	public float aspectRatio;
	public Point layoutSize;

	public LegacyCameraPreview(CaptureActivity context, Camera camera, Camera.Size forSize) {
		super(context);
		this.camera = camera;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// With forSize given, the preview size and the short-to-long aspect ratio are fixed here;
		// otherwise the size is chosen on the first surfaceChanged from the measured view.
		if (forSize != null) {
			chosenSize = findBestSize(camera.getParameters().getSupportedPreviewSizes(), forSize.width, forSize.height);
			int w = forSize.width, h = forSize.height;
			aspectRatio = w > h ? (float) h / w : (float) w / h;
		}
	}

	/**
	 * Returns the listed size whose short-to-long ratio is closest to that of w by h, among sizes
	 * whose width fits the display's longer side and height its shorter side, or null if none
	 * fits. For 1280x720 on a 1920x1080 display, the ratio is 0.5625 and a 1280x720 entry wins
	 * with error 0.
	 */
	public final Camera.Size findBestSize(List<Camera.Size> list, float w, float h) {
		float r = w > h ? h / w : w / h;
		Point p = new Point();
		((Activity)getContext()).getWindowManager().getDefaultDisplay().getRealSize(p);
		int max = Math.max(p.x, p.y);
		int min = Math.min(p.x, p.y);
		float error = Float.MAX_VALUE;
		Camera.Size re = null;
		for (Camera.Size s : list) {
			if (s.width <= max && s.height <= min) {
				float t = Math.abs(r - (s.height > s.width ? (float) s.width / s.height : (float) s.height / s.width));
				if (t < error) {
					error = t;
					re = s;
				}
			}
		}
		return re;
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Point p = viewSize;
		p.x = MeasureSpec.getSize(widthMeasureSpec);
		p.y = MeasureSpec.getSize(heightMeasureSpec);
		// Until a layout size is known, the view takes exactly the size its parent offers.
		if (layoutSize == null) {
			setMeasuredDimension(p.x, p.y);
		} else {
			setMeasuredDimension(layoutSize.x, layoutSize.y);
		}
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Camera cam = camera;
		if (cam != null && layoutSize == null) {
			Camera.Parameters parameters = cam.getParameters();
			Point vs = viewSize;
			float vw = vs.x, vh = vs.y;
			if (chosenSize == null) chosenSize = findBestSize(parameters.getSupportedPreviewSizes(), vw, vh);
			Camera.Size s = chosenSize;
			float cw = s.width, ch = s.height;
			float cx, cy;
			// Swaps the camera's sides when its orientation differs from the view's, so both are
			// compared in the same orientation.
			if (((ch < cw && vh > vw) || (ch > cw && vh < vw))) {
				cx = ch;
				cy = cw;
			} else {
				cx = cw;
				cy = ch;
			}
			// Fits inside the view: a 1080x1920 view and a camera size of 1920x1080, swapped to
			// 1080x1920, give scale 1 and a 1080x1920 layout.
			float scale = Math.min(vh / cy, vw / cx);
			width = (int) (cx * scale);
			height = (int) (cy * scale);
			// The layout is stored with its shorter side as x.
			if (width < height) {
				layoutSize = new Point(width, height);
			} else {
				layoutSize = new Point(height, width);
			}
			// If the short-to-long ratio is more than 0.01 off the target, both sides grow by one
			// plus that difference; a 0.05 gap enlarges the view by 5 percent.
			if (aspectRatio > 0) {
				float areaRatio = Math.abs(aspectRatio - (float) layoutSize.x / layoutSize.y);
				if (areaRatio > 0.01f) {
					areaRatio += 1f;
					layoutSize.set((int) (layoutSize.x * areaRatio), (int) (layoutSize.y * areaRatio));
				}
			}
			s = chosenSize;
			parameters.setPreviewSize(s.width, s.height);
			cam.setParameters(parameters);
			try {
				cam.startPreview();
			} catch (Exception e) {
				// A failed start ends the capture activity, passing the stack trace text as its
				// result.
				e.printStackTrace();
				((CaptureActivity) getContext()).finishWithUri(Utils.stackTraceToString(e));
			}
			requestLayout();
			CaptureActivity context = (CaptureActivity) getContext();
			// On API level 24 and below, the controls are rotated to the current rotation once the
			// preview is set up.
			if (Build.VERSION.SDK_INT <= 24) {
				int rotation = CaptureActivity.currentRotation;
				context.rotateControls(rotation, rotation);
			}
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the size makes the next surfaceChanged compute the layout again and restart the
		// preview.
		layoutSize = null;
	}
}
