/*
 * Passes a key event for a UIEdit to native code when run, and skips it if the edit's native view
 * handle is 0.
 */
package com.app.mobile;

public final class KeyPressRunnable implements Runnable {
	public final UIEdit edit;
	public final int action;
	public final int keyCode;
	public final int metaState;

	public KeyPressRunnable(UIEdit edit, int action, int keyCode, int metaState) {
		this.edit = edit;
		this.action = action;
		this.keyCode = keyCode;
		this.metaState = metaState;
	}

	public final void run() {
		long nativeView = edit.nativeView;
		if (nativeView != 0L) {
			// The call passes keyCode before action, unlike the constructor's order.
			UIEdit.notifyKeyPressed(nativeView, keyCode, action, metaState);
		}
	}
}
