package interpolator;

import android.view.animation.PathInterpolator;

/** Fast out, slow in: the curve of the engine's interpolator types 4 and up and a floating toolbar motion curve. */
public final class FastOutSlowInInterpolator extends PathInterpolator {
	public FastOutSlowInInterpolator() {
		// Cubic Bézier with control points (0.4, 0) and (0.2, 1).
		super(0.4f, 0f, 0.2f, 1f);
	}
}
