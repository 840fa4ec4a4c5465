/*
 * Frame layout that fades its children out toward the left and right edges. updateFadingEdges
 * turns leftFraction and rightFraction into pixel lengths and allocates the paints and rects, so
 * it must run after fadingEnabled or the fractions change and once the width is known. dirtyFlags
 * marks which edge gradient dispatchDraw must rebuild. dispatchDraw draws the children into an
 * offscreen layer, then masks each edge with a DST_IN gradient rectangle. Size and padding changes
 * set the flags so the gradients follow the new geometry.
 */
package com.app.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;
import android.widget.FrameLayout;

public abstract class FadingEdgeLayout extends FrameLayout {

	/**
	 * With DST_IN the content keeps only the paint's alpha, so it vanishes where the gradient is
	 * transparent and is unchanged where it is black.
	 */
	public static final int[] GRADIENT_COLORS = new int[] { Color.TRANSPARENT, Color.BLACK };

	public boolean fadingEnabled = false;

	public int fadeLeftLength = 0;
	public int fadeRightLength = 0;

	public Paint leftPaint = null;
	public Paint rightPaint = null;
	public Rect leftRect = null;
	public Rect rightRect = null;

	// bit 1: left edge shader must be rebuilt, bit 2: right edge shader must be rebuilt
	public int dirtyFlags = 0;

	public float leftFraction = 0.0F;
	public float rightFraction = 0.0F;

	public final void updateFadingEdges() {
		if (fadingEnabled) {
			// Example: leftFraction 0.1 on a 720 px view gives a 72 px left fade, while 0 gives 0
			// and that edge is neither rebuilt nor drawn.
			fadeLeftLength = Math.round(leftFraction * getWidth());
			fadeRightLength = Math.round(rightFraction * getWidth());
			if (fadeLeftLength > 0)
				dirtyFlags |= 1;
			if (fadeRightLength > 0)
				dirtyFlags |= 2;
			PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
			leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			leftPaint.setXfermode(xfermode);
			rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			rightPaint.setXfermode(xfermode);
			leftRect = new Rect();
			rightRect = new Rect();
		} else {
			fadeLeftLength = 0;
			fadeRightLength = 0;
			leftPaint = null;
			rightPaint = null;
			leftRect = null;
			rightRect = null;
			dirtyFlags = 0;
		}
	}

	@Override
	public final void dispatchDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Gone, empty or disabled views draw normally, so the null paints and rects of the
		// disabled state are never touched.
		if (getVisibility() == View.GONE || width == 0 || height == 0 || !fadingEnabled) {
			super.dispatchDraw(canvas);
			return;
		}
		if ((dirtyFlags & 1) == 1) {
			dirtyFlags &= ~1;
			int w = getWidth() - getPaddingLeft() - getPaddingRight();
			// The fade is clamped to the content width, so a fade longer than the padded area
			// stays inside it.
			int fadeWidth = Math.min(fadeLeftLength, w);
			int left = getPaddingLeft();
			int top = getPaddingTop();
			int right = left + fadeWidth;
			int bottom = getHeight() - getPaddingBottom();
			leftRect.set(left, top, right, bottom);
			// The gradient runs from transparent at the padded left edge to black at left plus
			// fadeWidth.
			LinearGradient shader = new LinearGradient(left, top, right, top, FadingEdgeLayout.GRADIENT_COLORS, null, android.graphics.Shader.TileMode.CLAMP);
			leftPaint.setShader(shader);
		}
		if ((dirtyFlags & 2) == 2) {
			dirtyFlags &= ~2;
			int w = getWidth() - getPaddingLeft() - getPaddingRight();
			int fadeWidth = Math.min(fadeRightLength, w);
			int top = getPaddingTop();
			int right = getWidth() - getPaddingRight();
			// The right gradient runs the other way: transparent at the padded right edge and
			// black fadeWidth pixels inward.
			int left = right - fadeWidth;
			int bottom = getHeight() - getPaddingBottom();
			rightRect.set(left, top, right, bottom);
			LinearGradient shader = new LinearGradient(right, top, left, top, FadingEdgeLayout.GRADIENT_COLORS, null, android.graphics.Shader.TileMode.REPEAT);
			rightPaint.setShader(shader);
		}
		// The layer isolates this view's pixels, so DST_IN cuts only the children's alpha and not
		// what lies beneath; restoreToCount composites the layer back.
		int saveCount = canvas.saveLayer(0.0F, 0.0F, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
		super.dispatchDraw(canvas);
		if (this.fadingEnabled && fadeLeftLength > 0 )
			canvas.drawRect(leftRect, leftPaint);
		if (this.fadingEnabled && fadeRightLength > 0)
			canvas.drawRect(rightRect, rightPaint);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new width moves both gradients, so both edges are marked dirty.
		if (w != oldw)
			dirtyFlags |= 3;
	}

	@Override
	public final void setPadding(int left, int top, int right, int bottom) {
		// A left or right padding change marks only the gradient of its own edge.
		if (getPaddingLeft() != left)
			dirtyFlags |= 1;
		if (getPaddingRight() != right)
			dirtyFlags |= 2;
		super.setPadding(left, top, right, bottom);
	}

	public FadingEdgeLayout(Context context) {
		super(context);
	}

}
