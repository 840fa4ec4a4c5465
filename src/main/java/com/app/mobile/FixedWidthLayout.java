/*
 * LinearLayout owned by an AnimatedOverlay. While the owner is animating, it measures its width as
 * exactly the owner's collapsed width and takes every touch away from its children.
 */
package com.app.mobile;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public final class FixedWidthLayout extends LinearLayout {
	public final AnimatedOverlay owner;

	public FixedWidthLayout(AnimatedOverlay owner, Context context) {
		super(context);
		this.owner = owner;
	}

	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (AnimatedOverlay.isAnimating(this.owner)) {
            // EXACTLY overrides whatever width the parent offered, so the layout keeps its
            // collapsed width for the whole animation.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(owner.collapsedSize.width(), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true while animating sends touches to this layout and not its children;
		// otherwise children get them normally.
		return AnimatedOverlay.isAnimating(this.owner);
	}
}
