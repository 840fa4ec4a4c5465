/*
 * Animates a view's border color from fromColor to toColor, working out each frame's color channel
 * by channel and pushing it to the view. finish() puts back the set's border color and reports the
 * end to the engine through the native handle, at most once per handle.
 */
package com.app.mobile;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Border color animation: like ColorFadeAnimation, but it drives the view's border color.
 */
public final class BorderColorAnimation extends Animation implements AnimationDriver {
  public final int fromColor;
  public final int toColor;
  public final IView view;
  public long nativePtr;
  public int currentColor;

  public BorderColorAnimation(int fromColor, int toColor, IView view)
  {
    this.fromColor = fromColor;
    this.currentColor = fromColor;
    this.toColor = toColor;
    this.view = view;
    setFillBefore(false);
  }

  @Override
  public void setNativeHandle(long nativePtr)
  {
    this.nativePtr = nativePtr;
  }

  @Override
  public void applyTransformation(float interpolatedTime, Transformation transformation)
  {
    int from = this.fromColor, to = this.toColor;
    // Alpha, red, green and blue are each taken apart (alpha by an unsigned shift so it stays 0 to
    // 255) and passed separately to MathUtils.rangedChange with the interpolated time.
    this.currentColor = Color.argb((int) MathUtils.rangedChange(to >>> 24, from >>> 24, interpolatedTime, from >>> 24),
        (int) MathUtils.rangedChange(to >> 16 & 0xFF, from >> 16 & 0xFF, interpolatedTime, from >> 16 & 0xFF),
        (int) MathUtils.rangedChange(to >> 8 & 0xFF, from >> 8 & 0xFF, interpolatedTime, from >> 8 & 0xFF),
        (int) MathUtils.rangedChange(to & 0xFF, from & 0xFF, interpolatedTime, from & 0xFF));
    this.view.setBorderColor(this.currentColor);
  }

  @Override
  public void finish(AnimationSet set, boolean finished)
  {
    // A zero handle means no engine animation is attached or its end has already been reported, so
    // nothing is done.
    if (this.nativePtr == 0L)
      return;
    set.view.setBorderColor(set.borderColor);
    UIView.NativeOnAnimationEnd(this.nativePtr, finished);
    this.nativePtr = 0L;
  }

  @Override
  public boolean changesAlpha()
  {
    return true;
  }

  @Override
  public boolean willChangeBounds()
  {
    return true;
  }

  @Override
  public boolean willChangeTransformationMatrix()
  {
    return false;
  }

  @Override
  public int getKind()
  {
    return 4;
  }
}
