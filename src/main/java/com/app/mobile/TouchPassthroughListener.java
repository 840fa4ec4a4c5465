/*
 * Touch listener for a view outside the main activity window. Touches inside the region are left
 * to the view itself. Any other touch is moved into the activity's window coordinates and sent to
 * the activity.
 */
package com.app.mobile;

import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

public final class TouchPassthroughListener implements View.OnTouchListener {
	public final Region region;

	public TouchPassthroughListener(Region region) {
		this.region = region;
	}

	// Touches outside the region are forwarded to the main activity window.
	public final boolean onTouch(View view, MotionEvent event) {
		int x = Math.round(event.getX());
		int y = Math.round(event.getY());
		// Returning false lets the view handle touches inside the region as usual.
		if (region.contains(x, y)) {
			return false;
		}
		if (App.sActivity != null) {
			int[] offset = new int[2];
			int[] rootOffset = new int[2];
			view.getRootView().getLocationOnScreen(offset);
			App.sActivity.getWindow().getDecorView().getRootView().getLocationOnScreen(rootOffset);
			// The offset is the gap between this view's root and the activity's decor root on
			// screen. A root at (100, 200) over a decor at (0, 0) shifts the event by (100, 200).
			event.offsetLocation(offset[0] - rootOffset[0], offset[1] - rootOffset[1]);
			App.sActivity.dispatchTouchEvent(event);
		}
		// Touches outside the region count as consumed even when there is no activity to receive
		// them.
		return true;
	}
}
