/*
 * Animates an AnimatedOverlay container's height linearly from startHeight to endHeight. When the
 * panel is placed above, it also moves the container's top each frame and refreshes the dependent
 * Y positions. The direction decides where the bottom edge stays fixed.
 */
package com.app.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class HeightSlideAnimation extends Animation {
	public final AnimatedOverlay panel;
	public final int startHeight, endHeight;
	public final int direction;
	public final float baseY;

	/**
	 * The argument order puts the end height before the start height.
	 */
	public HeightSlideAnimation(AnimatedOverlay panel, int end, int start, float baseY, int direction) {
		this.direction = direction;
		this.panel = panel;
		this.endHeight = end;
		this.startHeight = start;
		this.baseY = baseY;
	}

	@Override
	public final void applyTransformation(float interpolatedTime, Transformation t) {
		final AnimatedOverlay panel = this.panel;
		final int startHeight = this.startHeight;
		final int endHeight = this.endHeight;
		final float yref = baseY;
		switch (direction) {
			case 0:
				ViewGroup container = panel.container;
				AnimatedOverlay.setGroupSize(container, container.getLayoutParams().width, (int) (interpolatedTime * (endHeight - startHeight)) + startHeight);
				if (panel.above) {
					View view = panel.container;
					// Keeps the bottom at baseY plus startHeight; with start 100, current height
					// 160 and baseY 500, y is 500 - 60 = 440 and the bottom is 600.
					view.setY(yref - (view.getHeight() - startHeight));
					AnimatedOverlay.updateYPositions(panel);
				}
				break;
			default:
				container = panel.container;
				AnimatedOverlay.setGroupSize(container, container.getLayoutParams().width, startHeight + (int) (interpolatedTime * (endHeight - startHeight)));
				if (panel.above) {
					View view = panel.container;
					// Here the bottom stays at baseY itself: height 160 with baseY 500 gives y
					// 340.
					view.setY(yref - view.getHeight());
					AnimatedOverlay.updateYPositions(panel);
				}
				break;
		}
	}

}
