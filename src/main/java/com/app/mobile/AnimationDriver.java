package com.app.mobile;

import com.e1c.mobile.anim.AnimationSet;

/**
 * A child of {@link AnimationSet}: getKind() gives its kind bit (1 alpha ... 0x80 bitmap frames), changesAlpha()
 * tells whether it changes alpha, setNativeHandle() keeps the engine's handle and finish() ends it (true when it ended
 * by itself, false when it was replaced or cancelled).
 */
public interface AnimationDriver {
	/**
	 * A fixed bit for each driver; BorderColorAnimation gives 4.
	 */
	int getKind();

	boolean changesAlpha();

	void setNativeHandle(long handle);

	void finish(AnimationSet set, boolean endedNormally);
}
