package com.app.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by LocationTools while background location requests are outstanding; LocationTools puts it
 * in the foreground (with its notification) while the app is paused.
 */
public class LocationForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service.
        return new LocationBinder(this);
    }
}
