/*
 * Scales a view through the matrix on both axes from start to end values, about the view's pivot
 * multiplied by the factor passed to getTransformation. An axis whose start and end are both 1 is
 * held at 1 without computation. finish writes the animation set's final scale onto the view and
 * reports the end to native code once, clearing the handle.
 */
package com.app.mobile;

import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import com.app.mobile.MathUtils;

public final class ScaleAnimation extends Animation implements AnimationDriver {

	public float currentScaleX, currentScaleY;
	public float pivotScale = 1f;
	public long nativeHandle;
	public final IView view;
	public final float startScale, endScale;
	public final float startScaleY, endScaleY;
	
    /**
     * Static scratch point shared by all instances, refilled from the view on every frame.
     */
    public static final PointF tmpPivot = new PointF();

	public ScaleAnimation(float startScale, float endScale, float startScaleY,
			float endScaleY, IView view) {
		this.view = view;
		this.currentScaleX = this.startScale = startScale;
		this.endScale = endScale;
		this.currentScaleY = this.startScaleY = startScaleY;
		this.endScaleY = endScaleY;
		
		setFillBefore(false);
	}

	@Override
	public void setNativeHandle(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	@Override
	public boolean changesAlpha() {
		return false;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		final PointF pivot = tmpPivot;		
		float scaleX, scaleY;
		
		view.getPivot(pivot);		

		// For example, start 1 and end 1 gives scaleX 1, while start 1 and end 2 goes through
		// rangedChange.
		if (this.startScale != 1f || this.endScale != 1f)
			scaleX = MathUtils.rangedChange(endScale, startScale, interpolatedTime, startScale);
		else
			scaleX = 1f;

		if (this.startScaleY != 1f || this.endScaleY != 1f)
			scaleY = MathUtils.rangedChange(endScaleY, startScaleY, interpolatedTime, startScaleY);
		else
			scaleY = 1f;
		
		// A pivot of (0, 0) takes the simpler call, which scales about the origin as well.
		if (pivot.x == 0f && pivot.y == 0f) {
			t.getMatrix().setScale(scaleX, scaleY);
		} else {
			t.getMatrix().setScale(scaleX, scaleY, 
				pivot.x * pivotScale, pivot.y * pivotScale);
		}
		
		currentScaleX = scaleX;
		currentScaleY = scaleY;
	}

	@Override
	public int getKind() {
		return 64;
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
		this.pivotScale = scale;
		return getTransformation(currentTime, outTransformation);
	}

	@Override
	public void finish(AnimationSet set, boolean endedNormally) {
		if (nativeHandle != 0l) {
			View jview = (View)set.view;
			jview.setScaleX(set.scaleX);
			jview.setScaleY(set.scaleY);			
			UIView.NativeOnAnimationEnd(nativeHandle, endedNormally);
			nativeHandle = 0l;
		}
	}
}
