/*
 * The three callbacks log the context and the current thread's name; NativeHourglassSync logs only
 * its own name.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for UIThread's natives: each callback is recorded with the thread it ran on. */
@Implements(className = "com.app.mobile.UIThread")
public class ShadowUIThread {
	@Implementation
	protected static void PerformOnSystemThread(long context) {
		Engine.record("PerformOnSystemThread", context, Thread.currentThread().getName());
	}

	@Implementation
	protected static void timerCallback(long context) {
		Engine.record("timerCallback", context, Thread.currentThread().getName());
	}

	@Implementation
	protected static void workItemCallback(long context) {
		Engine.record("workItemCallback", context, Thread.currentThread().getName());
	}

	@Implementation
	protected static void NativeHourglassSync() {
		Engine.record("NativeHourglassSync");
	}
}
