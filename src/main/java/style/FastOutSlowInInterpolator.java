package style;

import android.view.animation.PathInterpolator;

/** Floating toolbar motion curve: fast out, slow in. */
public final class FastOutSlowInInterpolator extends PathInterpolator {
	public FastOutSlowInInterpolator() {
		super(0.4f, 0f, 0.2f, 1f);
	}
}
