/*
 * Shows the engine's context menu for a UIView with engine handle 7 and inspects the
 * AnimatedOverlay held in app.menuController.popupPresenter. Setup starts the app, makes the view
 * the only child of appView, syncs its geometry and idles the main looper. Popups and animations
 * run only when the main looper is advanced by hand. The engine sees every click as
 * NativeActionItemClicked with the view handle and the item id, and sees every dismissal with id
 * -1.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import engine.Engine;
import engine.EngineViews;
import engine.ShadowUIView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The engine's context menu as a floating toolbar with an overflow list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUIView.class)
public class ContextMenuTest {
	private App app;
	private UIView view;

	@Before
	public void showView() throws InterruptedException {
		app = EngineViews.start().get();
		// Handle 7 appears in every string that clicked() builds.
		view = (UIView) UIView.create(7);
		((IView) app.appView).doSyncChildren(new IView[] { view });
		EngineViews.sync(view, true, Color.LTGRAY, 20, 200, 200, 60, 0, 0, null, null, 0);
		advance(100);
	}

	private static void advance(long millis) {
		// idleFor moves the main looper's clock forward and runs the tasks that fall due in that
		// window, such as animation frames and delayed hides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The engine shows a menu with ids 100, 101, ... for the view. */
	private AnimatedOverlay show(String... titles) {
		// Ids start at 100, so show("Cut", "Copy", "Paste") gives 100, 101 and 102. The 200 ms
		// wait lets the popup appear before it is returned.
		int[] ids = new int[titles.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = 100 + i;
		view.showContextMenu(titles, ids, null);
		advance(200);
		return app.menuController.popupPresenter;
	}

	private static String clicked(int id) {
		return "NativeActionItemClicked[7, " + id + "]";
	}

	@Test
	public void showsTheItemsInARowAndReportsTheClickedOne() {
		AnimatedOverlay popup = show("Cut", "Copy", "Paste");
		assertTrue(popup.popupWindow.isShowing());
		// When every item fits, there is no expanded size and the container holds only the main
		// row.
		assertNull(popup.expandedSize);
		assertEquals(1, popup.container.getChildCount());
		assertEquals(3, popup.mainPanel.getChildCount());
		Button copy = (Button) popup.mainPanel.getChildAt(1);
		assertEquals("Copy", copy.getText().toString());

		copy.performClick();
		assertEquals(Arrays.asList(clicked(101)), Engine.calls("NativeActionItemClicked"));
		// A click ends the action mode on both the app and the view, but the window only closes
		// after the next 400 ms.
		assertNull(app.actionMode);
		assertNull(view.contextActionMode);
		advance(400);
		assertFalse(popup.popupWindow.isShowing());
	}

	@Test
	public void itemsThatDoNotFitGoToTheOverflowListThatOpensAndCloses() {
		AnimatedOverlay popup = show("First item", "Second item", "Third item", "Fourth item", "Fifth item", "Sixth item",
				"Seventh item", "Eighth item", "Ninth item");
		// The row takes as many of the nine items as fit, and any count from 1 to 8 is accepted.
		// The rest go to the overflow list, and the container then holds three children.
		int inRow = popup.mainPanel.getChildCount();
		assertTrue("row: " + inRow, inRow > 0 && inRow < 9);
		assertEquals(9 - inRow, popup.listView.getAdapter().getCount());
		assertEquals(3, popup.container.getChildCount());
		assertEquals(View.GONE, popup.listView.getVisibility());

		// The expanded flag changes on the click itself, while visibility and container width
		// settle only after the 500 ms animation.
		popup.overflowButton.performClick();
		assertTrue(popup.expanded);
		advance(500);
		assertEquals(View.VISIBLE, popup.listView.getVisibility());
		assertEquals(View.GONE, popup.mainPanel.getVisibility());
		assertEquals(popup.expandedSize.width(), popup.container.getWidth());

		popup.overflowButton.performClick();
		assertFalse(popup.expanded);
		advance(500);
		assertEquals(View.VISIBLE, popup.mainPanel.getVisibility());
		assertEquals(popup.collapsedSize.width(), popup.container.getWidth());

		popup.overflowButton.performClick();
		advance(500);
		// List position 1 is the second overflow item, so its id is 100 + inRow + 1. For example,
		// when four items fit, the id is 105.
		popup.listView.performItemClick(null, 1, 0);
		assertEquals(Arrays.asList(clicked(100 + inRow + 1)), Engine.calls("NativeActionItemClicked"));
	}

	@Test
	public void theToolbarHidesWhileTheWindowHasNoFocus() {
		AnimatedOverlay popup = show("Cut", "Copy");
		// Losing focus hides the window and regaining it shows the window again, and neither
		// reports a click.
		app.onWindowFocusChanged(false);
		advance(300);
		assertFalse(popup.popupWindow.isShowing());
		app.onWindowFocusChanged(true);
		advance(300);
		assertTrue(popup.popupWindow.isShowing());
		assertTrue(Engine.calls("NativeActionItemClicked").isEmpty());
	}

	@Test
	public void aTouchOutsideOrHideContextMenuDismissesWithMinusOne() {
		AnimatedOverlay popup = show("Cut", "Copy");
		// The popup window passes a touch outside the toolbar on to the activity, whose views finish the mode.
		long now = SystemClock.uptimeMillis();
		popup.container.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(Arrays.asList(clicked(-1)), Engine.calls("NativeActionItemClicked"));
		assertNull(app.actionMode);
		advance(400);
		assertFalse(popup.popupWindow.isShowing());

		Engine.calls.clear();
		popup = show("Cut");
		assertTrue(popup.popupWindow.isShowing());
		// Hiding from the app side reports -1 just as a touch outside does.
		App.hideContextMenu();
		assertEquals(Arrays.asList(clicked(-1)), Engine.calls("NativeActionItemClicked"));
		advance(400);
		assertFalse(popup.popupWindow.isShowing());
	}
}
