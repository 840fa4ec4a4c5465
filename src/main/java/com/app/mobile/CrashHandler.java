/*
 * Handles uncaught exceptions on the threads it is installed for. It formats the full stack trace,
 * starts ErrorActivity in a new task with that text under the extra "stack", and then ends the
 * process with status 1.
 */
package com.app.mobile;

import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	public final E1cApplication app;

	public CrashHandler(E1cApplication app) {
		this.app = app;
	}

	public final void uncaughtException(Thread thread,
			Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		throwable.printStackTrace();
		Intent intent = new Intent(this.app, ErrorActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from an Application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("stack", writer.toString());
		// setPackage limits the intent to this app's package, so only the app's own ErrorActivity
		// can receive the trace.
		intent.setPackage(this.app.getPackageName());
		this.app.startActivity(intent);
		// The process exits right after the start call, so nothing after this line runs.
		System.exit(1);
	}
}
