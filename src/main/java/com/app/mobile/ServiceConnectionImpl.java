package com.app.mobile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class ServiceConnectionImpl implements ServiceConnection {
    public final Object target;
    public final int kind;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Kind picks the target's cast and binder type: 0 location, 1 call service, otherwise
        // multimedia tools. A mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                LocationBinder binder = (LocationBinder) service;
                ((LocationTools) target).foregroundService = binder.service;
                break;
            case 1:
                app.videocall.ForegroundServiceBinder binder1 = (app.videocall.ForegroundServiceBinder) service;
                ((com.e1c.mobile.videocalls.CallService) target).service = binder1.service;
                break;
            default:
                ServiceBinder binder2 = (ServiceBinder) service;
                ((MultimediaToolsImpl) target).service = binder2.service;
                break;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        switch (kind) {
            case 0:
                ((LocationTools) target).foregroundService = null;
                break;
            case 1:
                ((com.e1c.mobile.videocalls.CallService) target).service = null;
                break;
            default:
                ((MultimediaToolsImpl) target).service = null;
                break;
        }
    }

    public ServiceConnectionImpl(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
