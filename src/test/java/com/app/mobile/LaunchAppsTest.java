/*
 * Checks App's launching of other activities for a result and the routing of onActivityResult by
 * request code. Each test starts App, launches through a static helper, reads the recorded intent
 * and request code from the activity's shadow, feeds a result back with receiveResult and then
 * inspects engine calls or return values. Async launches report through NativeOnActivityResult
 * with the caller's id, while the blocking launch holds its calling thread until a result arrives.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import engine.Engine;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Launching other applications and handing their results back. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppsTest {
	private App app;

	@Before
	public void start() throws Exception {
		// The started App, whose shadow records launched activities and delivers results back.
		app = AppRun.start().get();
	}

	@Test
	public void asyncLaunchReportsTheResultWithItsData() {
		App.startDeviceApplicationAsync(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:1,2")), 77L);
		// The async launch is posted to the main looper, so it has to run before the started
		// activity can be read.
		AppRun.idle();
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		// Async launches use request code 10000.
		assertEquals(10000, started.requestCode);
		shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
		// Reports id 77, true for a launch that happened, result code -1 for RESULT_OK and the
		// returned data URI; values not given show as null.
		assertEquals(Arrays.asList("NativeOnActivityResult[77, true, -1, content://picked/1, null, null]"),
				Engine.calls("NativeOnActivityResult"));
	}

	@Test
	public void waitingLaunchBlocksUntilTheResult() throws Exception {
		final AtomicInteger result = new AtomicInteger(99);
		// startDeviceApplication blocks, so it must run off the main thread this test drives.
		Thread engine = new Thread(new Runnable() {
			public void run() {
				result.set(App.startDeviceApplication(new Intent(Intent.ACTION_PICK), true));
			}
		});
		engine.start();
		ShadowActivity.IntentForResult started = null;
		// Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so the
		// posted launch can run.
		for (int i = 0; i < 500 && started == null; i++) {
			Thread.sleep(10);
			AppRun.idle();
			started = shadowOf(app).getNextStartedActivityForResult();
		}
		assertEquals(2000, started.requestCode);
		// After a further 100 ms the thread is still alive, showing the call waits for the result.
		Thread.sleep(100);
		assertTrue(engine.isAlive());
		shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://r/2")));
		engine.join(5000);
		assertEquals(Activity.RESULT_OK, result.get());
		// The returned data URI is kept for getActivityResultData.
		assertEquals("content://r/2", App.getActivityResultData());
	}

	@Test
	public void resultCodesRouteToTheirReceivers() {
		App.openURLWithType("http://example.com/a", "http", 55L);
		ShadowActivity.IntentForResult link = shadowOf(app).getNextStartedActivityForResult();
		// Opening a URL uses request code 1000, and its result goes to NativeSetProcessResult.
		assertEquals(1000, link.requestCode);
		shadowOf(app).receiveResult(link.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("NativeSetProcessResult[55, 0]"), Engine.calls("NativeSetProcessResult"));

		// Picked files (7000) and a picked directory (8000) go to the engine's picker, then the picking ends.
		FilePicker.pickerId = 5L;
		Intent files = new Intent();
		files.setClipData(new ClipData("f", new String[]{"*/*"}, new ClipData.Item(Uri.parse("content://f/1"))));
		files.getClipData().addItem(new ClipData.Item(Uri.parse("content://f/2")));
		// Two clip items give two NativeAddPickedFile calls for picker 5; each recorded value is a
		// content URI ending in the encoded source URI.
		app.onActivityResult(7000, Activity.RESULT_OK, files);
		FilePicker.pickerId = 6L;
		app.onActivityResult(8000, Activity.RESULT_CANCELED, null);
		assertEquals(2, Engine.calls("NativeAddPickedFile").size());
		assertTrue(Engine.calls("NativeAddPickedFile").get(1).startsWith("NativeAddPickedFile[5, content://"));
		assertTrue(Engine.calls("NativeAddPickedFile").get(1).endsWith(Uri.encode("content://f/2") + "]"));
		// The OK result finishes picker 5 with 0 and the cancelled one finishes picker 6 with 1.
		assertEquals(Arrays.asList("NativeFinishPicking[5, 0]", "NativeFinishPicking[6, 1]"), Engine.calls("NativeFinishPicking"));
	}

	@Test
	public void missingApplicationIsReported() {
		// With activity checking on, starting an intent no activity resolves fails.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// launchIntent returns false, and the async launch reports false with result code 0.
		assertFalse(App.launchIntent(new Intent("no.such.ACTION"), false, 0));
		App.startDeviceApplicationAsync(new Intent("no.such.ACTION"), 88L);
		AppRun.idle();
		assertEquals(Arrays.asList("NativeOnActivityResult[88, false, 0, null, null, null]"), Engine.calls("NativeOnActivityResult"));
	}
}
