package com.app.mobile;

import java.util.TimerTask;

/**
 * run executes on the Timer thread, so the timeout work is posted to the activity's UI thread.
 */
public final class CaptureTimeoutTask extends TimerTask {
    public boolean fired;
    public final CaptureActivity activity;

    public CaptureTimeoutTask(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new UiRunnable(0, this));
    }
}
