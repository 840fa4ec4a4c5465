package style;

import android.view.animation.PathInterpolator;

/** Floating toolbar motion curve: fast out, linear in. */
public final class OverflowStyle extends PathInterpolator {
	public OverflowStyle() {
		super(0.4f, 0f, 1f, 1f);
	}
}
