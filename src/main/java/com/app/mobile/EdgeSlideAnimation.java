/*
 * Animation that moves the host's overflow button horizontally, using start, end and offset
 * against the container width. Each frame sets the button's X directly from MathUtils.rangedChange
 * of the interpolated time.
 */
package com.app.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class EdgeSlideAnimation extends Animation {
  public final int mode;
  public final AnimatedOverlay host;
  public final float start;
  public final float end;
  public final int offset;

  public EdgeSlideAnimation(AnimatedOverlay host, float start, float end, int offset, int mode)
  {
    this.mode = mode;
    this.host = host;
    this.start = start;
    this.end = end;
    this.offset = offset;
  }

  /**
   * Both mode branches compute the same position. On the right side, the slide is measured from
   * container width minus offset.
   */
  public void applyTransformation(float interpolatedTime, Transformation transformation)
  {
    // In RTL layouts x starts at 0, so the computed value is an absolute X. In LTR layouts it is
    // added to container width minus offset; with a 1080 px container and offset 96, the base is
    // 984.
    float x = 0;
    switch (this.mode)
    {
    case 0:
      if (!this.host.isRtl())
        x = this.host.container.getWidth() - this.offset;
      x += MathUtils.rangedChange(this.end, this.start, interpolatedTime, this.start);
      // setX runs on every frame, so the button's final X is whatever the last frame computed.
      this.host.overflowButton.setX(x);
      break;
    default:
      if (!this.host.isRtl())
        x = this.host.container.getWidth() - this.offset;
      x += MathUtils.rangedChange(this.end, this.start, interpolatedTime, this.start);
      this.host.overflowButton.setX(x);
    }
  }
}
