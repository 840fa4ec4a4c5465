/*
 * Checks the engine's view animations under Robolectric: AnimationSet runs alpha, bounds, colour,
 * position, scale, rotation and frame animations on a UIView. Each test adds animations with an
 * engine handle, then steps time by drawing a frame and idling the main looper. It then reads the
 * view's properties and the NativeOnAnimationEnd reports, where true means the animation finished
 * and false means it was cut short. Values set through the sync setters while an animation runs
 * are kept by the set and applied when it ends, and the view's own value is parked and restored
 * when an animation is removed. A test has to call frame() once before advancing time, so that the
 * animation has a start time.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import engine.Engine;
import engine.EngineViews;
import engine.ShadowUIView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The engine's view property animations (AnimationSet and its animations). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUIView.class)
public class ViewAnimationsTest {
	private UIView view;

	@Before
	public void showView() throws InterruptedException {
		// Makes view 5 the single child of the app view and syncs it white, 100x50 and opaque.
		App app = EngineViews.start().get();
		view = (UIView) UIView.create(5);
		((IView) app.appView).doSyncChildren(new IView[] { view });
		sync(view, Color.WHITE, 100, 50, 1f, null, null);
	}

	/** The engine's doSync of background, bounds (0, 0, right, bottom), alpha and, with frames, a frame animation. */
	private static void sync(IView v, int background, float right, float bottom, float alpha, Bitmap[] frames, int[] durations) {
		// Only background, bounds, alpha and the frame bitmaps with their durations carry meaning
		// here. The other arguments are fixed no-change values.
		v.doSync(false, false, false, false, false, 0, 0, false, 0f, true, background, true, 0f, 0f, right, bottom, false, 0f, 0f,
				false, 0f, false, 1f, 1f, true, alpha, false, false, 0f, 0f, 0f, 0f, frames != null, frames, durations, false, 0,
				0, 0, 8, 8, false, 0, 0, 0, 0, false, 0, false, false, false, 0f, 0, false, false);
	}

	/** One frame of the view's animation at the current time, as drawing does; then the UI thread runs. */
	private Transformation frame() {
		Transformation t = new Transformation();
		view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		// Running the UI thread lets work that the animation posted, such as property writes and
		// end reports, take effect before the test reads anything.
		shadowOf(Looper.getMainLooper()).idle();
		return t;
	}

	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static List<String> ends() {
		List<String> ends = Engine.calls("NativeOnAnimationEnd");
		// Animations end in no fixed order, so the reports are sorted before comparison.
		Collections.sort(ends);
		return ends;
	}

	private static Bitmap solid(int color) {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void propertyAnimationsRunAndReportTheirEnd() {
		// Arguments after the animation: duration 300 ms, start offset 0, repeat 0, no reverse,
		// interpolator 0, and engine handle 101.
		AnimationSet.addAnimation(view, AnimationSet.createAlphaAnimation(false, 1f, 0.2f, view), 300, 0, 0, false, 0, 101);
		AnimationSet.addAnimation(view, AnimationSet.createBoundsAnimation(false, 0, 0, 100, 50, 0, 0, 200, 80, view), 300, 0, 0, false, 0, 102);
		AnimationSet.addAnimation(view, AnimationSet.createBackgroundColorAnimation(false, Color.WHITE, Color.BLACK, view), 300, 0, 0, false, 0, 103);
		// The engine syncs the end values right after adding; the sync starts the set.
		sync(view, Color.BLACK, 200, 80, 0.2f, null, null);
		frame();
		advance(150);
		// Halfway through the 300 ms, alpha goes from 1 to 0.6 (halfway to 0.2). The bounds reach
		// 150x65, halfway from 100x50 to 200x80, and white mixed halfway to black gives 0x7F grey.
		assertEquals(0.6f, frame().getAlpha(), 0.01f);
		RectF bounds = new RectF();
		view.getBounds(bounds);
		assertEquals(150f, bounds.right, 1f);
		assertEquals(65f, bounds.bottom, 1f);
		assertEquals(0xFF7F7F7F, view.getBackgroundColor());
		assertTrue(ends().isEmpty());

		// 150 + 200 = 350 ms is past the 300 ms, so all three animations end with true.
		advance(200);
		frame();
		assertEquals(0.2f, view.getAlpha(), 0f);
		view.getBounds(bounds);
		assertEquals(new RectF(0, 0, 200, 80), bounds);
		assertEquals(Color.BLACK, view.getBackgroundColor());
		assertEquals(Arrays.asList("NativeOnAnimationEnd[101, true]", "NativeOnAnimationEnd[102, true]", "NativeOnAnimationEnd[103, true]"), ends());
	}

	@Test
	public void aNewAnimationOfTheSameKindReplacesTheRunningOneAndRemoveReturnsTheHandle() {
		view.setAlpha(0.5f);
		AnimationSet.addAnimation(view, AnimationSet.createAlphaAnimation(false, 0.5f, 1f, view), 300, 0, 0, false, 0, 201);
		// The view's alpha is parked in the set while the animation drives it.
		assertEquals(1f, view.getAlpha(), 0f);
		frame();
		advance(150);
		frame();
		FadeAnimation second = (FadeAnimation) AnimationSet.createAlphaAnimation(true, 0f, 0f, view);
		// With true, the start is taken from the running animation: at 150 of 300 ms, 0.5 to 1 has
		// reached 0.75.
		assertEquals(0.75f, second.startAlpha, 0.01f);
		AnimationSet.addAnimation(view, second, 300, 0, 0, false, 0, 202);
		assertEquals(Arrays.asList("NativeOnAnimationEnd[201, false]"), ends());

		// Removing returns the running animation's handle and puts back the parked 0.5. A second
		// removal finds nothing and returns 0, with no further report.
		assertEquals(202L, AnimationSet.removeAlphaAnimation(view));
		assertEquals(0.5f, view.getAlpha(), 0f);
		assertEquals(0L, AnimationSet.removeAlphaAnimation(view));
		assertEquals(1, ends().size());
	}

	@Test
	public void removingAnAnimationOfAnUntouchedViewLeavesItOpaqueAndUnscaled() {
		AnimationSet.addAnimation(view, AnimationSet.createAlphaAnimation(false, 1f, 0.2f, view), 300, 0, 0, false, 0, 211);
		AnimationSet.addAnimation(view, AnimationSet.createScaleAnimation(false, 1f, 2f, 1f, 2f, view), 300, 0, 0, false, 0, 212);
		frame();
		advance(100);
		frame();
		assertEquals(211L, AnimationSet.removeAlphaAnimation(view));
		assertEquals(212L, AnimationSet.removeScaleAnimation(view));
		// The view's own values were never set, so opaque and unscaled are restored.
		assertEquals(1f, view.getAlpha(), 0f);
		assertEquals(1f, view.getScaleX(), 0f);
		assertEquals(1f, view.getScaleY(), 0f);
	}

	@Test
	public void syncSettersKeepTheValueForTheEndWhileAnAnimationRuns() {
		AnimationSet.addAnimation(view, AnimationSet.createPositionAnimation(false, 50, 150, 25, 25, view), 200, 0, 0, false, 0, 301);
		AnimationSet.addAnimation(view, AnimationSet.createBorderColorAnimation(false, Color.RED, Color.BLUE, view), 200, 100, 0, false, 0, 302);
		frame();
		advance(100);
		frame();
		PointF position = new PointF();
		// No start delay: the view snaps to the animation's current value, the synced value waits for the end.
		AnimationSet.setPosition(view, 10, 20);
		view.getPosition(position);
		// At 100 of 200 ms, x has gone from 50 to 100 while y stays at 25.
		assertEquals(new PointF(100, 25), position);
		// A delayed animation leaves the view alone.
		view.setBorderColor(Color.GREEN);
		AnimationSet.setBorderColor(view, Color.YELLOW);
		assertEquals(Color.GREEN, view.getBorderColor());
		// Nothing animates the rotation: it is applied at once.
		AnimationSet.setRotation(view, 45);
		assertEquals(45f, view.getRotation(), 0f);

		// 350 ms covers both the position animation (200 ms) and the border animation's 100 ms
		// offset plus 200 ms, so the kept values 10,20 and yellow are applied at the end.
		advance(250);
		frame();
		view.getPosition(position);
		assertEquals(new PointF(10, 20), position);
		assertEquals(Color.YELLOW, view.getBorderColor());
		assertEquals(Arrays.asList("NativeOnAnimationEnd[301, true]", "NativeOnAnimationEnd[302, true]"), ends());
	}

	@Test
	public void frameAnimationFollowsItsDurationsAndKeepsRunningAfterASync() {
		Bitmap[] frames = { solid(Color.RED), solid(Color.GREEN), solid(Color.BLUE) };
		// Frame times are 0-100, 100-150 and 150-350 ms: 120 ms lands on the second frame, and 180
		// ms on the third.
		sync(view, Color.WHITE, 100, 50, 1f, frames, new int[] { 100, 50, 200 });
		assertSame(frames[0], view.contentImage.drawable);
		frame();
		advance(120);
		frame();
		assertSame(frames[1], view.contentImage.drawable);
		// Every draw asks the set whether it changes the matrix; a later sync must still find the frame animation.
		view.getAnimation().willChangeTransformationMatrix();
		sync(view, Color.WHITE, 100, 50, 1f, null, null);
		assertNotNull(view.getAnimation());
		advance(60);
		frame();
		assertSame(frames[2], view.contentImage.drawable);
		// After 350 ms the animation starts over.
		advance(200);
		frame();
		frame();
		assertSame(frames[0], view.contentImage.drawable);
		assertTrue(ends().isEmpty());
	}

	@Test
	public void addAnimationAppliesTheEngineTimingArguments() {
		Animation scale = AnimationSet.createScaleAnimation(false, 1f, 2f, 1f, 2f, view);
		// Start offset 40, repeat -5 (taken as INFINITE), reverse true, interpolator 2 (the
		// decelerate one), handle 401.
		AnimationSet.addAnimation(view, scale, 300, 40, -5, true, 2, 401);
		assertEquals(Animation.INFINITE, scale.getRepeatCount());
		assertEquals(Animation.REVERSE, scale.getRepeatMode());
		assertEquals(40, scale.getStartOffset());
		assertSame(AnimationSet.decelerateInterpolator, scale.getInterpolator());
		Animation rotate = AnimationSet.createRotateAnimation(false, 0f, 90f, view);
		AnimationSet.addAnimation(view, rotate, 300, 0, 0, false, 7, 402);
		assertSame(AnimationSet.customInterpolator, rotate.getInterpolator());
		// Scale and rotation change the matrix, alpha does not.
		AnimationSet set = (AnimationSet) view.getAnimation();
		assertTrue(set.willChangeTransformationMatrix());
		assertFalse(set.hasAlpha());
		AnimationSet.addAnimation(view, AnimationSet.createAlphaAnimation(false, 1f, 0f, view), 300, 0, 0, false, 0, 403);
		assertTrue(set.hasAlpha());
	}

	@Test
	public void detachingTheViewCancelsEveryAnimationWithAReport() {
		AnimationSet.addAnimation(view, AnimationSet.createScaleAnimation(false, 1f, 2f, 1f, 2f, view), 300, 0, 0, false, 0, 501);
		AnimationSet.addAnimation(view, AnimationSet.createRotateAnimation(false, 0f, 90f, view), 300, 0, 0, false, 0, 502);
		// The scale set during the animation is kept for the end and applied when the detach
		// cancels the animations.
		AnimationSet.setScale(view, 2f, 3f);
		frame();
		advance(100);
		frame();
		view.detachNative();
		assertEquals(Arrays.asList("NativeOnAnimationEnd[501, false]", "NativeOnAnimationEnd[502, false]"), ends());
		assertEquals(2f, view.getScaleX(), 0f);
		assertEquals(3f, view.getScaleY(), 0f);
		// Detaching also clears the view's animation.
		assertEquals(null, view.getAnimation());
	}
}
