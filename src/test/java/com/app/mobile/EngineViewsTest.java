/*
 * Robolectric tests, drawn with native graphics, of how engine views appear on screen.
 * EngineViews.sync sets a view's interactivity, background colour and frame, together with a
 * border, image, nine-patch insets and image mode as the calls here use them;
 * UIView.doSyncChildren makes the content view's children exactly the given list. The shot helper
 * draws the window's decor view into a bitmap, and pixel reads it at view-local points through at,
 * so the drawing itself is checked. Further tests cover BitmapDrawer's image modes,
 * FadingEdgeLayout's fade, touch routing to NativeOnTouchEvent, the activity indicator's ticks and
 * spinning, and UIAdView's layout and lifecycle relay.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import engine.Engine;
import engine.EngineViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The engine's view tree, touches, activity indicator and ad container. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineViewsTest {

	private static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static Bitmap shot(App app) {
		// Idling the main looper first runs pending layout and posted work, so the picture matches
		// the latest sync.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = app.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Window position of a point of a view. */
	private static int[] at(View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// Adds the view's offset in the window, so a view-local point can address the whole-window
		// shot; a view at window (10, 120) and point (40, 40) give (50, 160).
		return new int[] { location[0] + x, location[1] + y };
	}

	private static int pixel(Bitmap bitmap, View view, int x, int y) {
		int[] p = at(view, x, y);
		return bitmap.getPixel(p[0], p[1]);
	}

	private static ActivityController<App> startWithContent() throws InterruptedException {
		ActivityController<App> controller = EngineViews.start();
		App app = controller.get();
		View root = app.rootView;
		// The content view fills the root view in white; uncovered areas in the pixel checks
		// therefore read white.
		EngineViews.sync((IView) app.appView, true, Color.WHITE, 0, 0, root.getWidth(), root.getHeight(), 0, 0, null, null, 0);
		return controller;
	}

	@Test
	public void rendersTheEngineTreeAndRemovesSurplusChildren() throws Exception {
		App app = startWithContent().get();
		UIView content = (UIView) app.appView;
		// An 8x8 image with a red centre: drawn as a nine-patch the centre stretches, the corners stay 2 px.
		Bitmap patch = solid(8, 8, Color.BLUE);
		// Pixels 2 to 5 on both axes turn red, leaving a 2-pixel blue frame that matches the
		// insets {2, 2, 6, 6} used below.
		for (int x = 2; x < 6; x++)
			for (int y = 2; y < 6; y++)
				patch.setPixel(x, y, Color.RED);
		IView a = UIView.create(11), b = UIView.create(12), c = UIView.create(13), d = UIView.create(14), e = UIText.create(15);
		// Engine.data supplies the text the engine draws for the text view created with 15.
		Engine.data.put("text:15", "Hello");
		EngineViews.sync(a, true, Color.RED, 10, 20, 100, 50, 0, 0, null, null, 0);
		// Green with width 6 forms a border: pixel x = 1 of view b reads green and x = 40 the blue
		// fill.
		EngineViews.sync(b, true, Color.BLUE, 150, 20, 80, 80, Color.GREEN, 6, null, null, 0);
		EngineViews.sync(c, true, Color.TRANSPARENT, 10, 120, 100, 60, 0, 0, solid(10, 10, Color.YELLOW), null, 3);
		EngineViews.sync(d, true, Color.TRANSPARENT, 150, 120, 80, 80, 0, 0, patch, new int[] { 2, 2, 6, 6 }, 0);
		EngineViews.sync(e, true, Color.TRANSPARENT, 10, 220, 100, 30, 0, 0, null, null, 0);
		// All five views become children of the content view, in the given order.
		content.doSyncChildren(new IView[] { a, b, c, d, e });
		Bitmap shot = shot(app);

		assertEquals(5, content.getChildCount());
		View va = (View) a, vb = (View) b, vc = (View) c, vd = (View) d;
		assertEquals(100, va.getWidth());
		assertEquals(50, va.getHeight());
		int[] origin = at(content, 0, 0);
		// Frames are relative to the content view, so view a sits 10 and 20 pixels from its
		// origin.
		assertEquals(origin[0] + 10, at(va, 0, 0)[0]);
		assertEquals(origin[1] + 20, at(va, 0, 0)[1]);
		assertEquals(Color.RED, pixel(shot, va, 50, 25));
		assertEquals(Color.GREEN, pixel(shot, vb, 1, 40));
		assertEquals(Color.BLUE, pixel(shot, vb, 40, 40));
		// mode 3 centres the 10x10 image unscaled
		assertEquals(Color.YELLOW, pixel(shot, vc, 50, 30));
		// Centred in 100x60, the 10x10 image covers x 45 to 54 and y 25 to 34; (10, 10) lies
		// outside it, so the white content shows through the transparent background.
		assertEquals(Color.WHITE, pixel(shot, vc, 10, 10));
		// the nine-patch keeps its 2 px blue frame and stretches the red centre
		assertEquals(Color.BLUE, pixel(shot, vd, 0, 40));
		assertEquals(Color.RED, pixel(shot, vd, 5, 40));
		assertEquals(Color.RED, pixel(shot, vd, 40, 40));
		// UIText leaves its drawing to the engine, which draws its text (dark pixels) through the GraphicsImpl
		assertTrue(Engine.calls("NativeOnDraw").contains("NativeOnDraw[15, 100, 30]"));
		int dark = 0;
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 30; y++)
				if (Color.red(pixel(shot, (View) e, x, y)) < 128)
					dark++;
		assertTrue(dark > 10);

		// Syncing only b must remove the surplus children and detach them, leaving b as the first
		// and only child.
		content.doSyncChildren(new IView[] { b });
		assertEquals(1, content.getChildCount());
		assertEquals(vb, content.getChildAt(0));
		assertNull(va.getParent());
		assertNull(vd.getParent());
	}

	/** A size x size picture of the drawer in the given mode, inside a border of the given width. */
	private static Bitmap drawn(BitmapDrawer drawer, int size, int mode, PorterDuffColorFilter filter, int border) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// The drawable area is the picture less the border on both sides, e.g. 26 - 2 * 3 = 20,
		// and the border is passed so that drawing starts inside it.
		drawer.draw(new Canvas(b), size - border * 2, size - border * 2, mode, filter, border);
		return b;
	}

	@Test
	public void aContentImageDrawnAgainShowsItsOwnPixels() {
		// A 40x40 image of red, green / blue, yellow quarters in a 20x20 area.
		Bitmap quarters = solid(40, 40, Color.RED);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 40; y++)
				if (x >= 20 || y >= 20)
					quarters.setPixel(x, y, y < 20 ? Color.GREEN : x < 20 ? Color.BLUE : Color.YELLOW);
		BitmapDrawer drawer = new BitmapDrawer();
		drawer.setBitmap(quarters);
		// stretched, the top right quarter is green; pinned to a corner, the area shows that corner's quarter
		assertEquals(Color.GREEN, drawn(drawer, 20, 0, null, 0).getPixel(15, 5));
		assertEquals(Color.RED, drawn(drawer, 20, 8, null, 0).getPixel(15, 5));
		assertEquals(Color.YELLOW, drawn(drawer, 20, 11, null, 0).getPixel(5, 5));
		// inside a 3 px border the corner reaches the far edges of the area
		assertEquals(Color.RED, drawn(drawer, 26, 8, null, 3).getPixel(22, 22));

		// a nine-patch tinted once is drawn untinted when the tint is gone
		Bitmap patch = solid(8, 8, Color.BLUE);
		for (int x = 2; x < 6; x++)
			for (int y = 2; y < 6; y++)
				patch.setPixel(x, y, Color.RED);
		UIView view = new UIView(RuntimeEnvironment.getApplication());
		EngineViews.sync(view, true, Color.TRANSPARENT, 0, 0, 20, 20, 0, 0, patch, new int[] { 2, 2, 6, 6 }, 0);
		PorterDuffColorFilter green = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
		// MULTIPLY by green turns the red centre black, since red has no green channel and green
		// has no red. The untinted draw that follows must show red again, so the tint must not
		// stay in the image.
		assertEquals(Color.BLACK, drawn(view.contentImage, 20, 0, green, 0).getPixel(10, 10));
		assertEquals(Color.RED, drawn(view.contentImage, 20, 0, null, 0).getPixel(10, 10));
	}

	@Test
	public void aFadingFrameFadesOnlyTheRightFractionOfItsWidth() {
		FadingEdgeLayout frame = new FadingEdgeLayout(RuntimeEnvironment.getApplication()) {
		};
		View child = new View(frame.getContext());
		child.setBackgroundColor(Color.RED);
		frame.addView(child);
		frame.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, 100, 20);
		frame.fadingEnabled = true;
		// A right fraction of 0.2 on 100 pixels fades only x = 80 to 99: pixels 50 and 75 stay
		// fully red, while 98 is almost transparent.
		frame.rightFraction = 0.2f;
		frame.updateFadingEdges();
		Bitmap b = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(b));
		assertEquals(Color.RED, b.getPixel(50, 10));
		assertEquals(Color.RED, b.getPixel(75, 10));
		assertTrue(Color.alpha(b.getPixel(98, 10)) < 64);
	}

	private static void tap(View window, int[] p) {
		// Sends a down and an up 10 ms apart at the same window point through the decor view, as a
		// real tap would arrive.
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0], p[1], 0);
		window.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, p[0], p[1], 0);
		window.dispatchTouchEvent(up);
	}

	private static long touches(String handle) {
		// Selects touch calls by the start of their argument list: "[2" matches any handle
		// beginning with 2, while "[1," matches handle 1 exactly.
		return Engine.calls("NativeOnTouchEvent").stream().filter(c -> c.startsWith("NativeOnTouchEvent" + handle)).count();
	}

	@Test
	public void touchesReachTheEngineOnlyOnInteractiveVisibleOpaqueViews() throws Exception {
		App app = startWithContent().get();
		UIView content = (UIView) app.appView;
		// Starting with content already reports the visible desktop area to the engine.
		assertFalse(Engine.calls("NativeOnDesktopVisibleAreaChanged").isEmpty());
		IView a = UIView.create(21), b = UIView.create(22), c = UIView.create(23), d = UIView.create(24);
		EngineViews.sync(a, true, Color.RED, 10, 20, 100, 50, 0, 0, null, null, 0);
		EngineViews.sync(b, false, Color.BLUE, 150, 20, 80, 80, 0, 0, null, null, 0);
		EngineViews.sync(c, true, Color.GREEN, 10, 120, 100, 60, 0, 0, null, null, 0);
		EngineViews.sync(d, true, Color.GRAY, 150, 120, 80, 80, 0, 0, null, null, 0);
		content.doSyncChildren(new IView[] { a, b, c, d });
		// Hidden c and nearly transparent d (alpha 0.05) are expected to pass their taps through,
		// like b, which was synced as not interactive.
		c.setVisible(false);
		((View) d).setAlpha(0.05f);
		shot(app);
		View window = app.getWindow().getDecorView();
		// Cleared after setup, so only the four taps below are counted.
		Engine.calls.clear();

		int[] p = at((View) a, 30, 15);
		tap(window, p);
		tap(window, at((View) b, 40, 40));
		tap(window, at((View) c, 40, 40));
		tap(window, at((View) d, 40, 40));

		// the hidden, see-through and non-interactive children leave their touches to the content under them
		assertEquals(Engine.calls.toString(), 2, touches("[2"));
		assertEquals(6, touches("[1,"));
		// The engine's y is the window y less the status bar height, while x passes unchanged.
		float y = p[1] - Utils.getStatusBarHeight();
		assertEquals("NativeOnTouchEvent[21, 0, 0, 1, [0], [" + (float) p[0] + "], [" + y + "], false]",
				Engine.calls("NativeOnTouchEvent").get(0));
		// The second field follows the MotionEvent action: 0 for the down above, 1 for this up.
		assertTrue(Engine.calls("NativeOnTouchEvent").get(1).startsWith("NativeOnTouchEvent[21, 1, "));
	}

	@Test
	public void activityIndicatorDrawsItsProgressAndSpins() throws Exception {
		App app = startWithContent().get();
		UIView content = (UIView) app.appView;
		UIActivityIndicator indicator = (UIActivityIndicator) UIActivityIndicator.create(31);
		EngineViews.sync(indicator, true, Color.TRANSPARENT, 20, 20, 100, 100, 0, 0, null, null, 0);
		content.doSyncChildren(new IView[] { indicator });
		indicator.doAISync(true, 6f, true, 0.5f, 1f, false, false, false, false, true, Color.BLUE);
		Bitmap shot = shot(app);
		// 12 ticks 30 degrees apart from the top, clockwise, between radius 22 and 44: half the progress lights tick 5
		// (150 degrees) and the ticks before it (tick 2 at 60 degrees) and leaves tick 8 (240 degrees) dark
		assertEquals(Color.BLUE, pixel(shot, indicator, 50 + 17, 50 + 29));
		assertEquals(Color.BLUE, pixel(shot, indicator, 50 + 29, 50 - 17));
		assertEquals(Color.WHITE, pixel(shot, indicator, 50 - 29, 50 + 17));

		indicator.syncHourglassAI(true, true);
		int before = indicator.tickIndex;
		// the spinner moves on at a 50 ms tick once the previous step was drawn
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			shot(app);
		}
		assertNotEquals(before, indicator.tickIndex);
		assertTrue(indicator.startAngle > 0f);
		// Stopping the spinning must drop the handler that schedules the steps.
		indicator.syncHourglassAI(true, false);
		assertNull(indicator.handler);
	}

	@Test
	public void adContainerLaysOutTheAdAndRelaysTheLifecycle() throws Exception {
		ActivityController<App> controller = startWithContent();
		App app = controller.get();
		UIView content = (UIView) app.appView;
		UIAdView adContainer = (UIAdView) UIAdView.create(41);
		EngineViews.sync(adContainer, true, Color.TRANSPARENT, 0, 100, 320, 60, 0, 0, null, null, 0);
		content.doSyncChildren(new IView[] { adContainer });
		shot(app);
		View ad = new View(app);
		// A 40-pixel-high ad in the 60-pixel container is centred: top (60 - 40) / 2 = 10, and
		// left (320 - width) / 2, clamped at 0 for an ad wider than the container.
		ad.setMinimumHeight(40);
		adContainer.setAdView(ad);
		shot(app);
		assertEquals(40, ad.getHeight());
		assertTrue(ad.getWidth() > 0);
		assertEquals(Math.max(0, (320 - ad.getWidth()) / 2), ad.getLeft());
		assertEquals(10, ad.getTop());
		adContainer.traceViews(0);

		Engine.calls.clear();
		// Pausing and stopping, restarting, then rotating must relay to the engine one stop, a
		// start and a rotate, each carrying the container's handle 41.
		controller.pause().stop();
		controller.restart().start().resume();
		Configuration rotated = new Configuration(app.getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(rotated);
		assertEquals(1, Engine.calls("NativeOnAppStop").size());
		assertTrue(Engine.calls("NativeOnAppStart").contains("NativeOnAppStart[41]"));
		assertEquals("NativeOnAppRotate[41]", Engine.calls("NativeOnAppRotate").get(0));

		// Detaching clears the ad view and removes the container from the activity's lifecycle
		// callbacks, so it gets no further events.
		adContainer.detachNative();
		assertNull(adContainer.adView);
		assertFalse(app.lifecycleCallbacks.contains(adContainer));
	}
}
