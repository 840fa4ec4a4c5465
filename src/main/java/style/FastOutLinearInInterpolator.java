package style;

import android.view.animation.PathInterpolator;

/** Floating toolbar motion curve: fast out, linear in. */
public final class FastOutLinearInInterpolator extends PathInterpolator {
	public FastOutLinearInInterpolator() {
		// Bézier control points (0.4, 0) and (1, 1): the motion ends linearly.
		super(0.4f, 0f, 1f, 1f);
	}
}
