package com.app.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.function.Consumer;

public final class PermissionClickListener2 implements DialogInterface.OnClickListener {

	public final int type;
	public final Runnable action;

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		switch (type) {
		case 0:
			PermissionRequest request = (PermissionRequest)action;
			String[] permissions = request.permissions;
			SharedPreferences prefs = App.sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			for (String permission : permissions) {
				edit.remove(permission);
			}
			edit.commit();
			App.NativeOnPermission(request.timestamp, false);
			App.pendingRequests.remove(request.key);
			Consumer<Boolean> callback = request.callback;
			if (callback != null)
				callback.accept(false);
			return;
		case 1:
			App.sActivity.requestPermissions(((PermissionRequest)action).permissions, ((PermissionRequest)action).requestCode);
			return;
		default:
			((App)((ActionRunnable)action).target).finish();
		}
	}

	public PermissionClickListener2(Runnable permissionRequest, int type) {
		this.type = type;
		action = permissionRequest;
	}
}
