/*
 * Immutable holder of a minimum, maximum and initial scale, together with an ImageView scale type.
 */
package com.app.mobile;

import android.widget.ImageView;

public final class ImageScaleState {
  public final float minScale;
  public final float maxScale;
  public final float initScale;
  public final ImageView.ScaleType scaleType;

  public ImageScaleState(float minScale, float maxScale, float initScale, ImageView.ScaleType scaleType)
  {
    this.minScale = minScale;
    this.maxScale = maxScale;
    this.initScale = initScale;
    this.scaleType = scaleType;
  }
}
