package interpolator;

import android.view.animation.PathInterpolator;

/** The curve of the engine's interpolator types 4 and up: fast out, slow in. */
public final class FastOutSlowInInterpolator extends PathInterpolator {
	public FastOutSlowInInterpolator() {
		super(0.4f, 0f, 0.2f, 1f);
	}
}
