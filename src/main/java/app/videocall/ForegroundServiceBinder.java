/*
 * Binder that hands the bound foreground service instance to a client connecting through it.
 */
package app.videocall;

import android.os.Binder;

import com.e1c.mobile.videocalls.ECSVideoCallForegroundService;

public final class ForegroundServiceBinder extends Binder {
    public final ECSVideoCallForegroundService service;

    public ForegroundServiceBinder(ECSVideoCallForegroundService service) {
        this.service = service;
    }
}
