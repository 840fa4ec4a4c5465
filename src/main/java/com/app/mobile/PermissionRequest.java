package com.app.mobile;

import android.app.AlertDialog;

import java.util.function.Consumer;

public final class PermissionRequest implements Runnable {

	public final String title;
	public final String[] permissions;
	public final int requestCode;
	public final long timestamp;
	public final PendingRequest key;
	public final Consumer callback;

	@Override
	public final void run() {
		AlertDialog dialog = new AlertDialog.Builder(App.sActivity).setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2")).setMessage(title)
		.setPositiveButton(Utils.NativeLoadString("IDS_ALLOW"), new PermissionRequestClickListener(this, 1))
		.setNegativeButton(Utils.NativeLoadString("IDS_DENY"), new PermissionRequestClickListener(this, 0))
		.setCancelable(false).create();
		dialog.show();
	}

	public PermissionRequest(String title, String[] permissions, int requestCode, long timestamp, PendingPermission key, BooleanResultConsumer callback) {
		this.title = title;
		this.permissions = permissions;
		this.requestCode = requestCode;
		this.timestamp = timestamp;
		this.key = key;
		this.callback = callback;
	}

}
