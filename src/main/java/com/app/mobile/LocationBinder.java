/*
 * Binder that gives a local client direct access to the LocationForegroundService it was built
 * with.
 */
package com.app.mobile;

import android.os.Binder;

public final class LocationBinder extends Binder {
    public final LocationForegroundService service;

    public LocationBinder(LocationForegroundService service) {
        this.service = service;
    }
}
