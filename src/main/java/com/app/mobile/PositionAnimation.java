/*
 * Moves an IView from one position to another as a view Animation, setting the position on every
 * frame and keeping the latest one in curX and curY. As an AnimationDriver it also reports the end
 * to native code through a handle: finish snaps the set's view to the set's final position, then
 * notifies.
 */
package com.app.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class PositionAnimation extends Animation implements AnimationDriver {
    public final float fromX, fromY;
    public final float toX, toY;
    public final IView view;
    public float curX, curY;
    public long nativePtr;

    @Override
    public void setNativeHandle(long nativePtr) {
        // Zero means there is nothing to notify.
        this.nativePtr = nativePtr;
    }

    @Override
    public void finish(AnimationSet animationSet, boolean endedNormally) {
        // Clearing the handle makes later finish calls do nothing, so native code hears of the end
        // at most once per handle.
        if (nativePtr != 0) {
            animationSet.view.setPosition(animationSet.positionX, animationSet.positionY);
            UIView.NativeOnAnimationEnd(nativePtr, endedNormally);
            nativePtr = 0;
        }
    }

    @Override
    public boolean changesAlpha() {
        return false;
    }

    @Override
    public int getKind() {
        return 16;
    }

    @Override
    public void applyTransformation(float time, Transformation t) {
        curX = MathUtils.rangedChange(toX, fromX, time, fromX);
        curY = MathUtils.rangedChange(toY, fromY, time, fromY);
        view.setPosition(curX, curY);
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    public PositionAnimation(float fromPositionX, float toPositionX, float fromPositionY, float toPositionY, IView view) {
        fromX = fromPositionX;
        curX = fromPositionX;
        fromY = fromPositionY;
        curY = fromPositionY;
        toX = toPositionX;
        toY = toPositionY;
        this.view = view;
        setFillBefore(false);
    }
}
