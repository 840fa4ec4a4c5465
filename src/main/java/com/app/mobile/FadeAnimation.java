package com.app.mobile;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Alpha animation driven one step at a time, whose end is reported to native code through a stored
 * handle.
 */
public final class FadeAnimation extends Animation implements AnimationDriver {

    public final float startAlpha;
    public final float endAlpha;
    public float currentAlpha;
    public long nativeHandle;

    public FadeAnimation(float startAlpha, float endAlpha) {
        this.startAlpha = startAlpha;
        this.currentAlpha = startAlpha;
        this.endAlpha = endAlpha;
        setFillBefore(false);
    }

    @Override
    public final boolean willChangeBounds() {
        return false;
    }

    @Override
    public final boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    /**
     * The value passed in is kept as the native handle, not as a time.
     */
    @Override
    public final void setTime(long time) {
        nativeHandle = time;
    }

    @Override
    public final void start(AnimationSet set, boolean run) {
        // The end is reported only once, because the handle is cleared after the native call.
        if (nativeHandle != 0L) {

            ((View) set.view).setAlpha(set.alpha);
            UIView.NativeOnAnimationEnd(nativeHandle, run);
            nativeHandle = 0L;
        }
    }

    @Override
    public final int getFrameCount() {
        return 1;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {
        // Interpolates from the start alpha toward the end alpha by the interpolated time.
        currentAlpha = MathUtils.rangedChange(endAlpha, startAlpha, interpolatedTime, startAlpha);
        t.setAlpha(currentAlpha);
    }
}
