package com.e1c.mobile.videocalls;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.app.mobile.NotificationChannelHelper;
import com.ndu.IE2024timing.R;

import app.videocall.ForegroundServiceBinder;

/**
 * Keeps the process in the foreground while a call is bound to it, with the call notification
 * (id 0x70000002) that CallService.updateCall later reposts.
 */
public class ECSVideoCallForegroundService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26. The channel is created before startForeground
        // posts into it.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(NotificationChannelHelper.createCallChannel());
        }
        // With no current call, the notification text is empty.
        CallService call = CallService.instance;
        // CallService.updateCall reposts under this same id, replacing this notification.
        startForeground(0x70000002, CallService.buildNotification(getString(R.string.LOC_ECS_CALL), call != null ? call.notificationText : ""));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ForegroundServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        // true also removes the call notification.
        stopForeground(true);
        super.onDestroy();
    }
}
