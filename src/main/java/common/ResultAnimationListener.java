package common;

import android.view.View;
import android.view.animation.Animation;

import com.google.zxing.client.android.CaptureActivity;

/**
 * At the end of the result animation the thumbnail is hidden and the viewfinder draws again.
 */
public final class ResultAnimationListener implements Animation.AnimationListener {
	public final CaptureActivity activity;

	public ResultAnimationListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the end of the animation acts; start and repeat do nothing.
		activity.resultBitmapView.setVisibility(View.GONE);
		// Set before invalidate(), so the redraw it schedules already sees drawing on.
		activity.viewfinderView.drawing = true;
		activity.viewfinderView.invalidate();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
