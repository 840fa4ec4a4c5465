package com.app.mobile;

/**
 * Kind 0: App's start on the UI thread once the native libraries are loaded; it initialises the engine and lets the
 * loader thread (waiting on the lock) go. Kind 1: TelephonyToolsImpl's delayed retry of a call record.
 */
public final class StartupTask implements Runnable {
	public final Object owner;
	public final Object target;
	public final int kind;

	public StartupTask(Object owner, Object target, int kind) {
		this.owner = owner;
		this.target = target;
		this.kind = kind;
	}

	@Override
	public final void run() {
		if (kind == 0) {
			App.NativeAppInit(Utils.getDataDirectory());
			// Notifies only after NativeAppInit returns, so the loader thread resumes with the
			// engine ready.
			synchronized (target) {
				target.notify();
			}
		} else {
			// The retry is scheduled for the current time.
			TelephonyToolsImpl.scheduleRequest((CallRecord) target, System.currentTimeMillis());
		}
	}
}
