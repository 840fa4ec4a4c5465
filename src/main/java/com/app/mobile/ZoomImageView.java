package com.app.mobile;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view zoomed through its image matrix (1..3, a little beyond while a gesture stretches it),
 * by ZoomScaleListener's pinch and ZoomAnimator's snap-back. State: 0 idle, 2 zoom, 4 animate.
 * Scale 1 is the whole image fitted and centred in the view.
 */
public class ZoomImageView extends ImageView {
	/**
	 * The transform shown on screen; every change here is followed by setImageMatrix.
	 */
	public final Matrix matrix = new Matrix();
	public float currentScale = 1.0f;
	public int viewWidth, viewHeight;
	public int state;
	private final RectF imageRect = new RectF();
	private final float[] point = new float[2];
	private final ScaleGestureDetector scaleDetector;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		viewWidth = width;
		viewHeight = height;
		Drawable drawable = getDrawable();
		// Without a drawable the size is kept, but the matrix and scale are left as they were.
		if (drawable == null) return;
		currentScale = 1.0f;
		imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// Scale 1 fits and centres the image: a 400x200 image in a 200x200 view gets factor 0.5
		// and sits at y 50.
		matrix.setRectToRect(imageRect, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the pinch detector, and its result is returned.
		return scaleDetector.onTouchEvent(event);
	}

	public static void setState(ZoomImageView view, int state) {
		view.state = state;
	}

	/** Multiplies the scale by factor around (focusX, focusY); stretched allows 0.75..3.75 instead of 1..3. */
	public void scaleBy(double factor, float focusX, float focusY, boolean stretched) {
		float min = stretched ? 0.75f : 1.0f, max = stretched ? 3.75f : 3.0f;
		// change is the ratio actually applied after clamping. From 2.8 with factor 1.2, the scale
		// becomes 3.0 rather than 3.36, so change is about 1.071.
		float scale = Math.max(min, Math.min(max, (float) (currentScale * factor)));
		float change = scale / currentScale;
		currentScale = scale;
		matrix.postScale(change, change, focusX, focusY);
		fixTranslation();
		setImageMatrix(matrix);
	}

	/** Keeps the image centred where it is smaller than the view and without gaps at the edges where larger. */
	public void fixTranslation() {
		Drawable drawable = getDrawable();
		if (drawable == null) return;
		imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(imageRect);
		matrix.postTranslate(fix(imageRect.left, imageRect.right, viewWidth), fix(imageRect.top, imageRect.bottom, viewHeight));
	}

	private static float fix(float start, float end, int size) {
		// Smaller than the view: centre it. An image from 10 to 110 in a size of 200 moves by 40,
		// to 50..150.
		if (end - start <= size) return (size - (end - start)) / 2 - start;
		// Larger than the view: pull back a gap at the start, otherwise close a gap at the end.
		if (start > 0) return -start;
		return end < size ? size - end : 0;
	}

	/** View coordinates to image pixels; clip keeps the result inside the image. */
	public void viewToImage(float x, float y, boolean clip, PointF out) {
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		point[0] = x;
		point[1] = y;
		inverse.mapPoints(point);
		Drawable drawable = getDrawable();
		if (clip && drawable != null) {
			point[0] = Math.max(0, Math.min(point[0], drawable.getIntrinsicWidth()));
			point[1] = Math.max(0, Math.min(point[1], drawable.getIntrinsicHeight()));
		}
		out.set(point[0], point[1]);
	}

	/**
	 * Shares the view's point buffer with viewToImage, so both belong on one thread.
	 */
	public static void imageToView(ZoomImageView view, float x, float y, PointF out) {
		view.point[0] = x;
		view.point[1] = y;
		view.matrix.mapPoints(view.point);
		out.set(view.point[0], view.point[1]);
	}
}
