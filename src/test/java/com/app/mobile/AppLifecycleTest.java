/*
 * Robolectric tests that drive the App activity and check, through the calls Engine records by
 * name, which native entry points were reached. They also cover the crash handler and its error
 * screen, a start where the library load fails, one instance replacing another, and media store
 * change notifications.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ndu.IE2024timing.R;

import engine.Engine;

import guard.ExitGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The lifecycle relay, the crash screen, the failed library load, and the rules of the start path. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {
	@Test
	public void lifecycleBackKeysLocaleAndLowMemoryReachTheEngine() throws Exception {
		ActivityController<App> controller = AppRun.start();
		App app = controller.get();
		// Pausing and stopping, then starting and resuming, after the initial start gives the
		// true, false, true sequence checked below.
		controller.pause().stop();
		controller.start().resume();
		app.onBackPressed();
		// ACTION_DOWN is 0 and KEYCODE_A is 29, which is why the recorded key event starts with 0,
		// 29.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		Configuration config = new Configuration(app.getResources().getConfiguration());
		config.setLocale(Locale.FRENCH);
		app.onConfigurationChanged(config);
		app.onLowMemory();
		App.exit();
		// idle runs pending main-looper work before the engine calls are checked.
		AppRun.idle();

		assertEquals(Arrays.asList("NativeApplicationStateChanged[true]", "NativeApplicationStateChanged[false]",
				"NativeApplicationStateChanged[true]"), Engine.calls("NativeApplicationStateChanged"));
		assertEquals(1, Engine.calls("NativeOnBack").size());
		assertTrue(Engine.calls("NativeOnKeyEvent").get(0).startsWith("NativeOnKeyEvent[0, 29, "));
		assertEquals(1, Engine.calls("NativeOnLocaleChanged").size());
		assertEquals(1, Engine.calls("NativeOnLowMemory").size());
		assertEquals(1, Engine.calls("NativeAppTerm").size());
		assertEquals(1, Engine.calls("NativeUnLoadLibs").size());
		assertTrue(app.isFinishing());
	}

	@Test
	public void uncaughtExceptionShowsTheErrorScreen() throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashHandler);
		// The handler ends the process after starting the screen; the exit is refused here so the test runs on.
		System.setSecurityManager(new ExitGuard());
		String exit = null;
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			// Removing the guard in finally keeps it from outliving this test.
			System.setSecurityManager(null);
		}
		assertEquals("exit 1", exit);

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());
		ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, started).setup().get();
		TextView text = screen.findViewById(R.id.error_text);
		View copy = screen.findViewById(R.id.error_btn_copy);
		View more = screen.findViewById(R.id.error_btn_more);
		assertEquals(screen.getString(R.string.error_text), text.getText().toString());
		// Before More is pressed, only the generic error text shows and Copy is hidden.
		assertEquals(View.GONE, copy.getVisibility());

		// More swaps in the exception details, reveals Copy and hides itself.
		more.performClick();
		assertTrue(text.getText().toString().contains("java.lang.IllegalStateException: boom"));
		assertEquals(View.VISIBLE, copy.getVisibility());
		assertEquals(View.GONE, more.getVisibility());
		// Copy puts the shown details, including the exception message, on the clipboard.
		copy.performClick();
		ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("boom"));
		screen.findViewById(R.id.error_btn_ok).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void failedLibraryLoadShowsADialogThatFinishesApp() throws Exception {
		App app = AppRun.start(null, false).get();
		// With the load failing, the engine is never initialised and no app view is made.
		assertTrue(Engine.calls("NativeAppInit").isEmpty());
		assertNull(app.appView);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Confirming the dialog finishes the activity.
		AppRun.click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
	}

	@Test
	public void secondInstanceTakesOverContentAndLifecycleCallbacks() throws Exception {
		App first = AppRun.start().get();
		final List<String> events = new ArrayList<>();
		LifecycleCallbacks callbacks = new LifecycleCallbacks() {
			public void onStart() {
				events.add("start");
			}

			public void onResume() {
			}

			public void onPause() {
			}

			public void onStop() {
			}

			public void onDestroy() {
			}

			public void onRotate() {
			}
		};
		first.addLifecycleCallbacks(callbacks);
		View content = first.appView;

		// Building a second App while the first is alive moves the static instance, the content
		// view and the registered callbacks over to it, and finishes the first.
		App second = Robolectric.buildActivity(App.class).setup().get();
		assertSame(second, App.sActivity);
		assertSame(content, second.appView);
		assertTrue(first.isFinishing());
		assertFalse(first.lifecycleCallbacks.contains(callbacks));
		assertTrue(second.lifecycleCallbacks.contains(callbacks));
		// The single start event comes from the second instance, since the callbacks were added
		// after the first had already started.
		assertEquals(Arrays.asList("start"), events);
	}

	@Test
	public void mediaChangesReachTheEngineByCollection() throws Exception {
		App app = AppRun.start().get();
		app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		AppRun.idle();
		// Images are reported as 0 and audio as 2, in the order the notifications were sent.
		assertEquals(Arrays.asList("NativeOnMultimediaContentChanged[0]", "NativeOnMultimediaContentChanged[2]"),
				Engine.calls("NativeOnMultimediaContentChanged"));
	}
}
