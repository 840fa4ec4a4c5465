/*
 * Cycles a UIView's content image through a bitmap sequence as an endlessly repeating linear
 * Animation that starts as soon as it is built. Per-frame durations are turned into cumulative end
 * times, and their sum is the cycle length. applyTransformation maps elapsed time to a frame and
 * swaps the image only when the frame index changes.
 */
package com.app.mobile;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class BitmapFrameAnimation extends Animation implements AnimationDriver {
	public final UIView view;
	public final int[] frameEnds;
	public final Bitmap[] frames;
	public int frameIndex;

	public BitmapFrameAnimation(UIView view, Bitmap[] frames, int[] ends) {
		this.view = view;
		this.frames = frames;
		frameEnds = ends;
		setFillAfter(false);
		setStartOffset(0);
		setRepeatCount(Animation.INFINITE);
		setRepeatMode(RESTART);
		setInterpolator(AnimationSet.linearInterpolator);
		// convert frame durations into cumulative end times
		int delay = 0;
		// The caller's array is rewritten in place; durations {100, 50, 200} become ends {100,
		// 150, 350} and a duration of 350.
		for (int i = 0; i < ends.length; i++) {
			delay += ends[i];
			ends[i] = delay;
		}
		setDuration(delay);
		start();
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		int time = (int) (getDuration() * interpolatedTime);
		int[] ends = frameEnds;
		int i = 0;
		while (i < ends.length && ends[i] < time) i++;
		if (i != frameIndex) {
			frameIndex = i;
			view.setContentImage(frames[i]);
		}
	}

	@Override
	public boolean willChangeBounds() {
		return false;
	}

	@Override
	public boolean changesAlpha() {
		return true;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public int getKind() {
		return 128;
	}

	@Override
	public void setNativeHandle(long nativeHandle) {

	}

	@Override
	public void finish(AnimationSet animationSet, boolean endedNormally) {

	}
}
