package com.app.mobile;

import android.app.AlertDialog;

import java.util.function.Consumer;

/**
 * Asks whether permissions granted earlier but not recorded may be used: allow asks the system for them under the
 * request code, deny reports a refusal for the engine's request id.
 */
public final class PermissionRequest implements Runnable {

	public final String message;
	public final String[] permissions;
	public final int requestCode;
	public final long requestId;
	public final PendingRequest key;
	public final Consumer callback;

	@Override
	public final void run() {
		// Not cancelable, so the user has to pick allow (listener code 1) or deny (code 0).
		AlertDialog dialog = new AlertDialog.Builder(App.sActivity).setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2")).setMessage(message)
		.setPositiveButton(Utils.NativeLoadString("IDS_ALLOW"), new PermissionRequestClickListener(this, 1))
		.setNegativeButton(Utils.NativeLoadString("IDS_DENY"), new PermissionRequestClickListener(this, 0))
		.setCancelable(false).create();
		// Shows a dialog, so this must run on the UI thread.
		dialog.show();
	}

	public PermissionRequest(String message, String[] permissions, int requestCode, long requestId, PendingPermission key, BooleanResultConsumer callback) {
		this.message = message;
		this.permissions = permissions;
		this.requestCode = requestCode;
		this.requestId = requestId;
		this.key = key;
		this.callback = callback;
	}

}
