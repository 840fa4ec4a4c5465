/*
 * Fades a view's alpha from startAlpha to endAlpha and reports the end to native code.
 * applyTransformation puts each interpolated value into currentAlpha and the transformation.
 * finish sets the view's alpha to the set's value, notifies native code, then clears nativeHandle
 * so that later calls do nothing.
 */
package com.app.mobile;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class FadeAnimation extends Animation implements AnimationDriver {

    public final float startAlpha;
    public final float endAlpha;
    public float currentAlpha;
    public long nativeHandle;

    public FadeAnimation(float startAlpha, float endAlpha) {
        this.startAlpha = startAlpha;
        this.currentAlpha = startAlpha;
        this.endAlpha = endAlpha;
        // The transformation is not applied before the start time, so the view keeps its own alpha
        // until the animation begins.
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
    public final boolean changesAlpha() {
        return true;
    }

    @Override
    public final void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public final void finish(AnimationSet set, boolean endedNormally) {
        if (nativeHandle != 0L) {

            ((View) set.view).setAlpha(set.alpha);
            UIView.NativeOnAnimationEnd(nativeHandle, endedNormally);
            nativeHandle = 0L;
        }
    }

    @Override
    public final int getKind() {
        return 1;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {
        currentAlpha = MathUtils.rangedChange(endAlpha, startAlpha, interpolatedTime, startAlpha);
        t.setAlpha(currentAlpha);
    }
}
