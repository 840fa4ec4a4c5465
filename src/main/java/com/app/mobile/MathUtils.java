package com.app.mobile;

public final class MathUtils {
	/** The value at t of a change from start to end, counted from base: (end - start) * t + base. */
	public static float rangedChange(float end, float start, float t, float base) {
		// With base equal to start this is linear interpolation: 10→20 at 0.5 gives 15.
		return (end - start) * t + base;
	}
}
