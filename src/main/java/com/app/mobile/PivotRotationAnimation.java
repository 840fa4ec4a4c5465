/*
 * Rotates a view through the matrix from startAngle to endAngle, about the view's pivot multiplied
 * by the factor passed to getTransformation. finish applies the set's final rotation to the view
 * and reports the end to native code once, then clears the handle.
 */
package com.app.mobile;

import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import com.app.mobile.MathUtils;

public final class PivotRotationAnimation extends Animation implements AnimationDriver {

	public float currentAngle;
	public float pivotScale = 1f;
	public long nativeHandle;
	public final IView view;
	public final float startAngle, endAngle;

	/**
	 * Static scratch point shared by all instances; it is overwritten on every frame.
	 */
	public static final PointF tmpPivot = new PointF();
	
	public PivotRotationAnimation(IView view, float startAngle, float endAngle) {
		this.view = view;
		this.currentAngle = this.startAngle = startAngle;
		this.endAngle = endAngle;
		
		setFillBefore(false);
	}

	@Override
	public boolean changesAlpha() {
		return false;
	}

	@Override
	public void setNativeHandle(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		final float angle = MathUtils.rangedChange(endAngle, startAngle, interpolatedTime, startAngle);
		final PointF pivot = tmpPivot;
		
		view.getPivot(tmpPivot);
		// A pivot at the origin takes the plain rotation, which turns about (0, 0) as well.
		if (pivot.x == 0f && pivot.y == 0f) {
			t.getMatrix().setRotate(angle);
		} else {
			t.getMatrix().setRotate(
				angle, pivot.x * pivotScale, pivot.y * pivotScale);
		}
		
		currentAngle = angle;
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
		// Stores the scale for applyTransformation, which the two-argument call reaches.
		this.pivotScale = scale;
		return getTransformation(currentTime, outTransformation);
	}

	@Override
	public void finish(AnimationSet set, boolean endedNormally) {
		if (nativeHandle != 0l) {
			((View) set.view).setRotation(set.rotation);
			UIView.NativeOnAnimationEnd(nativeHandle, endedNormally);
			nativeHandle = 0l;
		}
	}

	@Override
	public int getKind() {
		return 32;
	}
}
