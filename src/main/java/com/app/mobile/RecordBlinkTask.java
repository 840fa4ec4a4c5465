package com.app.mobile;

import java.util.TimerTask;

/**
 * Blinks the shutter while audio records. run executes on the Timer thread, so the blink is posted
 * to the activity's UI thread.
 */
public final class RecordBlinkTask extends TimerTask {
    public boolean bright;
    public final CaptureActivity activity;

    public RecordBlinkTask(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Each Timer tick posts one UI runnable, because this runs on the Timer's own thread.
        this.activity.runOnUiThread(new UiRunnable(0, this));
    }
}
