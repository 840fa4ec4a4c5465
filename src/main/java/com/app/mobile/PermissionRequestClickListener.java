package com.app.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.function.Consumer;

/**
 * Buttons of the PermissionRequest dialog: type 0 (deny) forgets the recorded permissions and reports a refusal, type 1
 * (allow) asks the system for them. Any other type is the button of the load-failure dialog (ActionRunnable kind 1),
 * which finishes the App.
 */
public final class PermissionRequestClickListener implements DialogInterface.OnClickListener {

	public final int type;
	public final Runnable action;

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		switch (type) {
		case 0:
			// Deny: the cast holds only when type 0 is built with a PermissionRequest.
			PermissionRequest request = (PermissionRequest)action;
			String[] permissions = request.permissions;
			SharedPreferences prefs = App.sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			for (String permission : permissions) {
				edit.remove(permission);
			}
			// commit writes synchronously, so the removed entries are stored before the refusal is
			// reported.
			edit.commit();
			App.NativeOnPermission(request.requestId, false);
			// Removed before the callback runs, so the callback no longer finds a pending entry.
			App.pendingRequests.remove(request.key);
			Consumer<Boolean> callback = request.callback;
			if (callback != null)
				callback.accept(false);
			return;
		case 1:
			// Allow: the answer comes back later through the activity's permission result under
			// requestCode.
			App.sActivity.requestPermissions(((PermissionRequest)action).permissions, ((PermissionRequest)action).requestCode);
			return;
		default:
			((App)((ActionRunnable)action).target).finish();
		}
	}

	public PermissionRequestClickListener(Runnable permissionRequest, int type) {
		this.type = type;
		action = permissionRequest;
	}
}
