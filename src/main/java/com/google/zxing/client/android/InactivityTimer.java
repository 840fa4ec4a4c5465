/*
 * Finishes the activity five minutes after the last onActivity call. Each call removes the pending
 * run and posts it again on the main looper, and cancel only removes it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner after five minutes without a scan.
 */
public final class InactivityTimer implements Runnable {
	public final Activity activity;
	public final Handler handler = new Handler(Looper.getMainLooper());

	public InactivityTimer(Activity activity) {
		this.activity = activity;
	}

	public void onActivity() {
		handler.removeCallbacks(this);
		handler.postDelayed(this, 5 * 60 * 1000L);
	}

	public void cancel() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		activity.finish();
	}
}
