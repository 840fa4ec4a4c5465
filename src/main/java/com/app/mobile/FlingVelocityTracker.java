package com.app.mobile;

import android.view.ViewConfiguration;

/** Sums a drag's distance per axis over time for UIEdit's fling; the fling speed limits come from the configuration. */
public final class FlingVelocityTracker {
	public long lastTime, startTimeX, startTimeY;
	public float distanceX, distanceY;
	public boolean tracking;
	public int maxVelocity, minVelocity;

	public FlingVelocityTracker(ViewConfiguration configuration) {
		maxVelocity = configuration.getScaledMaximumFlingVelocity();
		minVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public final void addMovement(float dx, float dy, long time) {
		if (!tracking) return;
		// A turn of the finger on an axis starts that axis again from the previous event.
		if (dx * distanceX < 0.0f) {
			distanceX = 0.0f;
			startTimeX = lastTime;
		}
		if (dy * distanceY < 0.0f) {
			distanceY = 0.0f;
			startTimeY = lastTime;
		}
		// Moves in one direction add up: dx 5 then 7 gives distanceX 12, and a following -3 resets
		// it first, leaving -3. A zero move never resets.
		distanceX += dx;
		distanceY += dy;
		// lastTime becomes the start time of the next reset.
		lastTime = time;
	}
}
