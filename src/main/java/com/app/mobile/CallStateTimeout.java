package com.app.mobile;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Runnable of several uses, picked by mode. Mode 0 (TelephonyToolsImpl): once a second, while call
 * records are open, ends them when the phone is idle again (a missed IDLE broadcast).
 */
class CallStateTimeout implements Runnable {
    public final int mode;
    public final Object target;

    CallStateTimeout(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        // Modes other than 0 and 3 do nothing.
        switch (mode) {
            case 0: {
                TelephonyToolsImpl tools = (TelephonyToolsImpl) target;
                // A null handler ends the loop, as nothing is posted again.
                if (tools.callStateHandler == null)
                    return;
                if (!TelephonyToolsImpl.activeRequests.isEmpty()) {
                    TelephonyManager manager = (TelephonyManager) App.sActivity.getSystemService(Context.TELEPHONY_SERVICE);
                    // Open records are ended only while the phone is idle.
                    if (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                        for (Object o : TelephonyToolsImpl.activeRequests.toArray())
                            TelephonyToolsImpl.cancelRequest((CallRecord) o);
                }
                // Posted again every 1000 ms while the handler is set, even with no open records.
                tools.callStateHandler.postDelayed(this, 1000L);
                break;
            }
            case 3: {
                // CameraSessionCallback: the record session is configured, so the recorder starts.
                CaptureActivity activity = ((CameraSessionCallback) target).camera.activity;
                // When start throws, recording stays false and the shutter gets no listener.
                activity.mediaRecorder.start();
                activity.recording = true;
                activity.shutterButton.setOnClickListener(activity);
                // The base is now, so the chronometer counts from zero.
                activity.recordChronometer.setBase(android.os.SystemClock.elapsedRealtime());
                activity.recordChronometer.start();
                break;
            }
        }
    }
}
