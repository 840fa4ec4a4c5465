package com.app.mobile;

import com.e1c.mobile.anim.AnimationSet;

/**
 * A child of {@link AnimationSet}: getFrameCount() gives its kind bit (1 alpha ... 0x80 bitmap frames), isActive()
 * tells whether it changes alpha, setTime() keeps the engine's handle and start() finishes it (true when it ended by
 * itself, false when it was replaced or cancelled).
 */
public interface AnimationDriver {
	int getFrameCount();

	boolean isActive();

	void setTime(long handle);

	void start(AnimationSet set, boolean endedNormally);
}
