package com.app.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by MultimediaToolsImpl for background audio recording; the tools put it in the foreground
 * with their notification.
 */
public final class AudioForegroundService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder holding this service.
		return new ServiceBinder(this);
	}
}
