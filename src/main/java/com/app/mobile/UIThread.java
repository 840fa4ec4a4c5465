package com.app.mobile;

import android.app.Activity;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class UIThread {
    private static native void PerformOnSystemThread(long context);
    public static  ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private static native void workItemCallback(long context);
    private static native void timerCallback(long context);
    private static native void NativeHourglassSync();

    public static void handleTimer(long context) {
        timerCallback(context);
    }
    public static void handleWorkItem(long context) {
        workItemCallback(context);
    }
    public static void handleSystemThread(long context) { PerformOnSystemThread(context); }

    /**
     * Not posted by ucall, which posts a task of its own for each context, so a second call before
     * the first runs does not overwrite it.
     */
    public static final UIThreadTask uiCallback = new UIThreadTask(0);

    public static void ucall(long context) {
        Activity t = App.sActivity;
        // Without an activity the call is dropped and no callback runs.
        if(t != null) {
            t.runOnUiThread(new UIThreadTask(context));
        }
    }

    public static void hourglassSync() {
        NativeHourglassSync();
    }

    public static void dispatchTimer(long context, long millis) {
        // Timer tasks run on the executor, not on the UI thread.
        executor.schedule(new UIThreadTask(context, 0), millis, TimeUnit.MILLISECONDS);
    }

    public static void dispatchWorkItem(long context) {
        executor.execute(new UIThreadTask(context, 2));
    }

    public static void syncHourglassOnUIThread() {
        Activity t = App.sActivity;
        if(t != null) {
            t.runOnUiThread(new AppActionRunnable(1));
        }
    }
}
