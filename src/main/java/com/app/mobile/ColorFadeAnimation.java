/*
 * Animation that fades an IView's background from fromColor to toColor by moving each ARGB channel
 * linearly with the interpolated time. currentColor holds the last applied color. nativePtr, set
 * through setNativeHandle, lets finish report the end to native code once. After that the handle
 * is zeroed, so later finish calls do nothing.
 */
package com.app.mobile;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class ColorFadeAnimation extends Animation implements AnimationDriver {
  public final int fromColor;
  public final int toColor;
  public final IView view;
  public long nativePtr;
  public int currentColor;

  public ColorFadeAnimation(int fromColor, int toColor, IView view)
  {
    this.fromColor = fromColor;
    this.currentColor = fromColor;
    this.toColor = toColor;
    this.view = view;
    // With fill-before off, the start color is not applied before the animation starts.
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
    // The unsigned shift keeps alpha in 0..255; a signed shift would make opaque colors negative.
    int alpha = this.fromColor >>> 24;
    int red = this.fromColor >> 16 & 0xFF;
    int green = this.fromColor >> 8 & 0xFF;
    int blue = this.fromColor & 0xFF;
    int alphaChange = ((this.toColor >>> 24) - alpha);
    int redChange = ((this.toColor >> 16 & 0xFF) - red);
    int greenChange = ((this.toColor >> 8 & 0xFF) - green);
    int blueChange = ((this.toColor & 0xFF) - blue);
    // The cast truncates toward zero. Halfway from red 0 to red 255 gives 0 + 255 * 0.5 = 127.5,
    // so 127 is used.
    alpha = (int)(alpha + alphaChange * interpolatedTime);
    red = (int)(red + redChange * interpolatedTime);
    green = (int)(green + greenChange * interpolatedTime);
    blue = (int)(blue + blueChange * interpolatedTime);
    this.currentColor = Color.argb(alpha, red, green, blue);
    this.view.setBackgroundColor(this.currentColor);
  }

  @Override
  public void finish(AnimationSet set, boolean finished)
  {
    // A zero handle means no native handle was set or finish already ran, so a second end report
    // is skipped.
    if (this.nativePtr == 0L)
      return;
    // The set's saved background color is restored, not toColor.
    set.view.setBackgroundColor(set.backgroundColor);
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
    return 2;
  }
}
