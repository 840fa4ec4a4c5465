/*
 * Gives a bound client the AudioForegroundService instance that returned it.
 */
package com.app.mobile;

import android.os.Binder;

public final class ServiceBinder extends Binder {
	public final AudioForegroundService service;

	public ServiceBinder(AudioForegroundService service) {
		this.service = service;
	}
}
