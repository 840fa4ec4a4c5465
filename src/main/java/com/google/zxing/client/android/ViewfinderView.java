/*
 * Draws the scanner overlay over the camera preview: a translucent dark mask outside the camera
 * manager's framing rect and a red bar across the rect's vertical centre, skipped while drawing is
 * false.
 */
package com.google.zxing.client.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * Dims the screen around the framing rect and marks its middle line while drawing is on.
 */
public final class ViewfinderView extends View implements ResultPointCallback {
	public final CaptureActivity activity;
	public final Paint paint = new Paint();
	public boolean drawing = true;

	public ViewfinderView(CaptureActivity activity) {
		super(activity);
		this.activity = activity;
	}

	public Rect getFrame() {
		Rect frame = activity.cameraManager.getFramingRect();
		// With no framing rect yet, callers get an empty rect instead of null.
		return frame != null ? frame : new Rect();
	}

	@Override
	public void onDraw(Canvas canvas) {
		Rect frame = activity.cameraManager.getFramingRect();
		if (!drawing || frame == null)
			return;
		int width = getWidth(), height = getHeight();
		paint.setColor(0x60000000);
		// Four bands cover everything but the frame: full-width strips above and below it, and the
		// left and right sides between frame.top and frame.bottom.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		paint.setColor(0xffff0000);
		int middle = frame.centerY();
		// The bar is 3 px tall (middle - 1 to middle + 2) and inset 2 px from each side; e.g. a
		// centre of 300 fills rows 299 to 301.
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 2, middle + 2, paint);
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		// postInvalidate, unlike invalidate, may be called off the UI thread, such as a decode
		// thread running the readers.
		postInvalidate();
	}
}
