/*
 * Handles a button press in a permission dialog according to the action fixed at construction.
 * Action 0 queues a pending settings request and opens this app's details page in system settings.
 * Action 2 queues one and opens the all-files-access screen. Action 1 reports a denial to native
 * code, and any other value clears the pending flag and reports a denial.
 */
package com.app.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final long requestId;

    public PermissionClickListener(long requestId, int action) {
        this.action = action;
        this.requestId = requestId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int act = this.action;
        long reqId = this.requestId;
        switch (act) {
            case 0 -> {
                PendingSettingsRequest timedAction = new PendingSettingsRequest(reqId, 0);
                App.pendingRequests.add(timedAction);
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + App.sActivity.getPackageName()));
                    // Request codes 9501 and 9500 must match the codes the activity checks in
                    // its result handling.
                    App.sActivity.startActivityForResult(intent, 9501);
                } catch (Exception exception) {
                    // If the details page cannot start, the request is reported as denied at once.
                    App.NativeOnPermission(reqId, false);
                }

            }
            case 1 -> App.NativeOnPermission(reqId, false);
            case 2 -> {
                PendingSettingsRequest timedAction = new PendingSettingsRequest(reqId, 1);
                App.pendingRequests.add(timedAction);
                try {
                    Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setData(Uri.parse(String.format("package:%s", App.sActivity.getApplicationContext().getPackageName())));
                    App.sActivity.startActivityForResult(intent, 9500);
                } catch (Exception exception) {
                    // If the per-app screen cannot start, the general all-files-access list opens
                    // instead, with no package data.
                    Intent intent = new Intent();
                    intent.setAction("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                    App.sActivity.startActivityForResult(intent, 9500);
                }

            }
            default -> {
                App.sPermissionPending = false;
                App.NativeOnPermission(reqId, false);
            }
        }

    }
}
