package style;

import android.view.animation.PathInterpolator;

/** Floating toolbar motion curve: linear out, slow in. */
public final class LinearOutSlowInInterpolator extends PathInterpolator {
	public LinearOutSlowInInterpolator() {
		// Control points (0, 0) and (0.2, 1): the motion starts linearly and eases into the end.
		super(0f, 0f, 0.2f, 1f);
	}
}
