/*
 * Serves three service bindings with one ServiceConnection. On connect it copies the service
 * object carried by the binder into a field of the target, and on disconnect it sets that field
 * back to null, so the target holds the service while the binding is connected.
 */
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
                ((LocationTools) target).foregroundService = ((LocationBinder) service).service;
                break;
            case 1:
                ((com.e1c.mobile.videocalls.CallService) target).service = ((app.videocall.ForegroundServiceBinder) service).service;
                break;
            default:
                ((MultimediaToolsImpl) target).service = ((ServiceBinder) service).service;
                break;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Uses the same kind-to-target mapping as connect, so a connection clears the same field
        // it filled.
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
