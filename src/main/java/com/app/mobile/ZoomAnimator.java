package com.app.mobile;

import android.graphics.PointF;
import android.view.animation.AccelerateDecelerateInterpolator;


 /**
  * Runnable that animates a ZoomImageView from its current scale to a target scale over 500 ms
  * with accelerate-decelerate easing. The given point is moved toward the view's centre as the
  * scale changes. It reposts itself on each animation frame until the eased fraction reaches 1,
  * then returns the view to state 0. The constructor puts the view in state 4 and records the
  * start scale and the focus point in image coordinates. It also records that point's starting
  * view position and the view centre as the target.
  */
 public final class ZoomAnimator implements Runnable {
	  public final ZoomImageView view;
	  public final AccelerateDecelerateInterpolator interpolator;
	  public final PointF startFocus;
	  public final PointF focusPoint;
	  public final PointF targetFocus;
	  public final double endScale;
	  public final long startTime;
	  public final double startScale;
	  public final boolean animate;
	  public final float focusX;
	  public final float focusY;

	  public ZoomAnimator(ZoomImageView zoomImageView, float targetScale, float x, float y, boolean animate)
	  {
	    this.view = zoomImageView;
	    this.interpolator = new AccelerateDecelerateInterpolator();
	    this.startFocus = new PointF();
	    this.focusPoint = new PointF();
	    ZoomImageView.setState(this.view, 4);
	    this.startTime = System.currentTimeMillis();
	    this.startScale = this.view.currentScale;
	    this.endScale = targetScale;
	    this.animate = animate;
	    // The focus point is stored in image coordinates, so it stays tied to the same image
	    // content while the scale changes.
	    this.view.viewToImage(x, y, false, this.focusPoint);
	    this.focusX = this.focusPoint.x;
	    this.focusY = this.focusPoint.y;
	    ZoomImageView.imageToView(this.view, this.focusX, this.focusY, this.startFocus);
	    this.targetFocus = new PointF( this.view.viewWidth / 2.0f, this.view.viewHeight / 2.0f);
	  }

	  public void run()
	  {
	    float elapsed = System.currentTimeMillis() - this.startTime;

	    // Progress is clamped at 1 once 500 ms have passed. At 250 ms progress is 0.5, and the
	    // accelerate-decelerate curve also gives 0.5.
	    float progress = Math.min(1.0F, elapsed / 500.0F);
	    float fraction = this.interpolator.getInterpolation(progress);

	    // scaleBy takes a ratio, so the wanted absolute scale is divided by the current one. From
	    // 1 to 3 at fraction 0.5 the wanted scale is 2, and if the current scale is 1.5 the ratio
	    // is about 1.33.
	    this.view.scaleBy((this.startScale + (this.endScale - this.startScale) * fraction) / this.view.currentScale,
	    		this.focusX, this.focusY, this.animate);

	    float x = this.startFocus.x;
	    float y = this.startFocus.y;
	    x = MathUtils.rangedChange(this.targetFocus.x, x, fraction, x);
	    y = MathUtils.rangedChange(this.targetFocus.y, y, fraction, y);

	    // The view's new position of the focus point is found after scaling. The translation moves
	    // it from there to its interpolated spot between its start and the view centre.
	    ZoomImageView.imageToView(this.view, this.focusX, this.focusY, this.focusPoint);
	    x -= this.focusPoint.x;
	    y -= this.focusPoint.y;
	    this.view.matrix.postTranslate(x, y);
	    this.view.fixTranslation();
	    this.view.setImageMatrix(this.view.matrix);
	    // The interpolator returns exactly 1 at progress 1, so the animation always ends within
	    // about 500 ms plus one frame.
	    if (fraction < 1.0F)
	    {
	      this.view.postOnAnimation(this);  // post on next android frame
	      return;
	    }

	    ZoomImageView.setState(this.view, 0);
	  }

}
