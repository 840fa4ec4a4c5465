/*
 * Maps input 0..1 to output 0..1 along a base-100 exponential curve, normalized so 0 gives 0 and 1
 * gives 1.
 */
package com.app.mobile;

import android.view.animation.Interpolator;

public final class LogAccelerateInterpolator implements Interpolator {
	public static final float normalizer = 1.0F / (float) (1.0 - Math.pow(100, -1.0F));

	@Override
	public float getInterpolation(float input) {
		return 1f - (normalizer * (float)(1.0 - Math.pow(100, -(1f - input))));
	}
}
