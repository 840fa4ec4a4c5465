/*
 * A ListView for an AnimatedOverlay menu that swallows touches while the panel animates. It always
 * measures to the panel's expanded height minus the overflow button's height.
 */
package com.app.mobile;

import android.view.MotionEvent;
import android.widget.ListView;

public final class MenuListView extends ListView {
	public final AnimatedOverlay panel;

	public MenuListView(AnimatedOverlay panel) {
		super(panel.context);
		this.panel = panel;
	}

	@Override
	public boolean awakenScrollBars() {
		return super.awakenScrollBars();
	}

	@Override
	public boolean hasWindowFocus() {
		return super.hasWindowFocus();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returns true without dispatching while the panel animates, so list items get no touches
		// during the animation.
		return AnimatedOverlay.isAnimating(panel) || super.dispatchTouchEvent(ev);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(panel.expandedSize.height() - panel.overflowButtonSize.height(), MeasureSpec.EXACTLY));
	}
}
