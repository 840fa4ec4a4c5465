package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import engine.Engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UIThread runs the engine's work on the UI thread, as timers and as work items. */
@RunWith(RobolectricTestRunner.class)
public class EngineThreadsTest {
	/**
	 * Polls every 10 ms for up to 5 s and returns the first recorded call of that name, or null if
	 * none arrives in time.
	 */
	static String waitFor(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (Engine.calls(name).isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return Engine.calls(name).isEmpty() ? null : Engine.calls(name).get(0);
	}

	@Test
	public void engineWorkRunsOnItsThreads() throws Exception {
		AppRun.start();
		// App.exit in another test of this JVM shuts the executor down (the real process then ends)
		if (UIThread.executor == null || UIThread.executor.isShutdown())
			UIThread.executor = new ScheduledThreadPoolExecutor(1);
		Engine.calls.clear();
		String main = Looper.getMainLooper().getThread().getName();

		UIThread.ucall(5);
		AppRun.idle();
		// The recorded call carries the thread name, which shows the work ran on the main looper's
		// thread.
		assertEquals(Collections.singletonList("PerformOnSystemThread[5, " + main + "]"), Engine.calls("PerformOnSystemThread"));
		// two calls from another thread before the UI thread runs either: each context runs once
		Thread caller = new Thread(() -> {
			UIThread.ucall(3);
			UIThread.ucall(4);
		});
		caller.start();
		// Joining makes sure both calls are queued before the UI thread runs; they must then run
		// in call order, once each.
		caller.join();
		AppRun.idle();
		assertEquals(Arrays.asList("PerformOnSystemThread[5, " + main + "]", "PerformOnSystemThread[3, " + main + "]",
				"PerformOnSystemThread[4, " + main + "]"), Engine.calls("PerformOnSystemThread"));

		long start = System.nanoTime();
		UIThread.dispatchTimer(6, 100);
		String timer = waitFor("timerCallback");
		// Elapsed nanoseconds divided by 1,000,000 gives milliseconds; the timer must not fire
		// before its 100 ms delay.
		assertTrue((System.nanoTime() - start) / 1000000 >= 100);
		assertTrue(timer.startsWith("timerCallback[6, "));
		UIThread.dispatchWorkItem(7);
		assertTrue(waitFor("workItemCallback").startsWith("workItemCallback[7, "));

		UIThread.hourglassSync();
		UIThread.syncHourglassOnUIThread();
		AppRun.idle();
		// hourglassSync and syncHourglassOnUIThread each report one sync.
		assertEquals(2, Engine.calls("NativeHourglassSync").size());
	}

	@Test
	public void withoutAnActivityUcallIsDropped() {
		App.sActivity = null;
		Engine.reset();
		UIThread.ucall(9);
		AppRun.idle();
		// Even after the looper ran, nothing was recorded, so the call was not kept for later
		// either.
		assertTrue(Engine.calls.isEmpty());
	}
}
