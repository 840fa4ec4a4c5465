/*
 * Runs one app-level task chosen by the action code, usually posted to another thread. Code 0
 * tears down the native app, the UI executor, the native libraries and the graphics pool, then
 * finishes the activity. Code 1 calls hourglassSync. Code 2 launches App.pendingIntent for a
 * result. Any other code asks the system to enable Bluetooth, with request code 2000.
 */
package com.app.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AppActionRunnable implements Runnable {
	public final int action;

	public AppActionRunnable(int action) {
		this.action = action;
	}

	public final void run() {
		switch (action) {
		default:
			try {
				Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
				App.sActivity.startActivityForResult(intent, 2000);
			} catch (ActivityNotFoundException e) {
				// With no activity to handle the request, the result lock is signalled so a thread
				// waiting for the result is not left blocked.
				App.activityResultLock.signal();
			}
			return;
		case 0: {
			App.NativeAppTerm();
			ScheduledThreadPoolExecutor executor = UIThread.executor;
			if (executor != null) {
				try {
					executor.shutdown();
					// Waits at most 10 seconds for queued UI tasks to finish; an interrupt cuts
					// the wait short and teardown goes on.
					UIThread.executor.awaitTermination(10000L, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				UIThread.executor = null;
			}
			App.NativeUnLoadLibs();
			Vector pool = GraphicsImpl.pool;
			synchronized (pool) {
				pool.clear();
			}
			App.sActivity.finish();
			UIEdit.inflater = null;
			return;
		}
		case 1:
			UIThread.hourglassSync();
			return;
		case 2:
			try {
				App.sActivity.startActivityForResult(App.pendingIntent, App.pendingRequestCode);
			} catch (Throwable e) {
				System.out.println("Activity not found: " + App.pendingIntent);
				System.out.println("error: " + e);
				App.activityNotFound = true;
				App.activityResultLock.signal();
			}
			// The pending intent is cleared whether the launch worked or failed.
			App.pendingIntent = null;
			return;
		}
	}
}
