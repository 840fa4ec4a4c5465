package androidx.appcompat.widget;

import android.view.ViewPropertyAnimator;

/**
 * Stand-in for appcompat's ActionBarOverlayLayout (its served class lacks these members under these names): just the
 * two that AnimatorListener resets when the action bar's hide/show animation ends, the running animator and the
 * fling flag.
 */
public class ActionBarOverlayLayout {
	public ViewPropertyAnimator currentActionBarTopAnimator;
	public boolean animatingForFling;
}
