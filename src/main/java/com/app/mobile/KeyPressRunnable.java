package com.app.mobile;

public final class KeyPressRunnable implements Runnable {
	public final UIEdit edit;
	public final int start;
	public final int count;
	public final int flags;

	public KeyPressRunnable(UIEdit edit, int start, int count, int flags) {
		this.edit = edit;
		this.start = start;
		this.count = count;
		this.flags = flags;
	}

	public final void run() {
		long nativeView = edit.nativeView;
		// A zero handle means the native peer is gone, so the notification is dropped.
		if (nativeView != 0L) {
			UIEdit.notifyKeyPressed(nativeView, count, this.start, flags);
		}
	}
}
