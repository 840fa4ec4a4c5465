package com.app.mobile;

import android.view.ScaleGestureDetector;

/**
 * Pinch-zoom listener for ZoomImageView. Gesture start sets state 2, and each scale step passes
 * the detector's factor and focus to scaleBy. At the end it sets state 0, and if the scale left
 * the 1..3 range, it starts a ZoomAnimator that eases back to the nearer limit about the view
 * centre.
 */
public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	public final ZoomImageView zoomView;

	public ZoomScaleListener(ZoomImageView zoomImageView) {
		this.zoomView = zoomImageView;
	}

	public final boolean onScale(ScaleGestureDetector detector) {
		this.zoomView.scaleBy(detector.getScaleFactor(),
				detector.getFocusX(),
				detector.getFocusY(), true);
		// Returning true makes the detector measure the next factor from this step, so each call
		// applies only the latest change.
		return true;
	}

	public final void onScaleEnd(ScaleGestureDetector detector) {
		super.onScaleEnd(detector);
		ZoomImageView.setState(zoomView, 0);
		float scale = zoomView.currentScale;
		boolean clamped = false;
		// Snap back into the 1..3 zoom range
		if (scale > 3.0F) {
			scale = 3.0F;
			clamped = true;
		} else if (scale < 1.0F) {
			scale = 1.0F;
			clamped = true;
		}
		// A scale of 4.2 animates back to 3.0 and a scale of 0.6 animates back to 1.0; a scale
		// already in range starts no animation.
		if (clamped) {
			zoomView.postOnAnimation(
					new ZoomAnimator(this.zoomView, scale, zoomView.viewWidth / 2.0F,
							zoomView.viewHeight / 2.0F, true));
		}
	}

	public final boolean onScaleBegin(
			ScaleGestureDetector detector) {
		// The returned true lets the detector keep reporting scale steps for this gesture.
		ZoomImageView.setState(this.zoomView, 2);
		return true;
	}
}
