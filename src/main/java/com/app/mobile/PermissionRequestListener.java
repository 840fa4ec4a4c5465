package com.app.mobile;

import android.content.DialogInterface;

/**
 * The button of the permission explanation: asks the system for the permissions under the request code.
 */
public final class PermissionRequestListener implements DialogInterface.OnClickListener {
	public final int requestCode;
	public final String[] permissions;

	public PermissionRequestListener(int requestCode, String[] permissions) {
		this.requestCode = requestCode;
		this.permissions = permissions;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The result arrives in the activity's permission result callback under requestCode;
		// nothing else happens here.
		App.sActivity.requestPermissions(permissions, requestCode);
	}
}
