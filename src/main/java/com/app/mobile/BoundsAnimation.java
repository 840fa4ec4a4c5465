/*
 * Animates a view's four edges from a start rectangle to an end rectangle, writing each frame
 * straight to the view with setBounds instead of through the transformation matrix. Each edge is
 * computed with MathUtils.rangedChange only when its start and end differ. The handle given to
 * setNativeHandle lets finish report the end of the animation to native code once.
 */
package com.app.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import com.app.mobile.MathUtils;

public final class BoundsAnimation
    extends Animation
    implements AnimationDriver {

    public final float startLeft;

    /**
     * The current fields hold the last value applied for each edge; they begin at the start value.
     */
    public float currentLeft;

    public final float startTop;

    public float currentTop;

    public final float startRight;

    public float currentRight;

    public final float startBottom;

    public float currentBottom;

    public final float endLeft;

    public final float endTop;

    public final float endRight;

    public final float endBottom;

    public final IView view;

    public long nativeHandle;

    public BoundsAnimation(float startLeft, float startTop, float startRight,
        float startBottom, float endLeft, float endTop, float endRight,
        float endBottom, IView view) {
        this.startLeft = this.currentLeft = startLeft;
        this.startTop = this.currentTop = startTop;
        this.startRight = this.currentRight = startRight;
        this.startBottom = this.currentBottom = startBottom;
        this.endLeft = endLeft;
        this.endTop = endTop;
        this.endRight = endRight;
        this.endBottom = endBottom;
        this.view = view;

        // Keeps the animation from being applied before its start time.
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
        float left, top, right, bottom;

        // An edge whose start equals its end keeps its current value, so no computation is done
        // for it.
        if (this.startLeft != this.endLeft)
            left = currentLeft =
                MathUtils.rangedChange(endLeft, startLeft, interpolatedTime, startLeft);
        else
            left = currentLeft;

        if (this.startTop != this.endTop)
            top = currentTop =
                MathUtils.rangedChange(endTop, startTop, interpolatedTime, startTop);
        else
            top = currentTop;

        if (this.startRight != this.endRight)
            right = currentRight =
                MathUtils.rangedChange(endRight, startRight, interpolatedTime, startRight);
        else
            right = currentRight;

        if (this.startBottom != this.endBottom)
            bottom = currentBottom =
                MathUtils.rangedChange(endBottom, startBottom, interpolatedTime, startBottom);
        else
            bottom = currentBottom;

        // Bounds are pushed on every frame, including edges that did not change.
        view.setBounds(left, top, right, bottom);
    }

    @Override
    public void finish(AnimationSet set, boolean endedNormally) {
        // A zero handle means there is nothing to report; clearing it afterwards makes repeated
        // calls do nothing.
        if (nativeHandle != 0l) {
            float left = set.boundsLeft;
            float top = set.boundsTop;
            float right = set.boundsRight;
            float bottom = set.boundsBottom;            
            
            // The final bounds come from the animation set's values, not from this animation's end
            // fields.
            set.view.setBounds(left, top, right, bottom);
            
            UIView.NativeOnAnimationEnd(nativeHandle, endedNormally);
            nativeHandle = 0l;
        }
    }

    @Override
    public int getKind() {
        return 8;
    }

    // fill-after is ignored
    @Override
    public void setFillAfter(boolean fillAfter) {
    }

    // bounds are applied to the view directly, not through the matrix
    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

}
