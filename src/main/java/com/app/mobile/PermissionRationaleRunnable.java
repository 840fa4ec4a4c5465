/*
 * Shows a dialog with a localized title and the rationale message; its single button hands the
 * request code and permissions to PermissionRequestListener.
 */
package com.app.mobile;

import android.app.AlertDialog;

public final class PermissionRationaleRunnable implements Runnable {
    public final String message;
    public final String[] permissions;
    public final int requestCode;

    public PermissionRationaleRunnable(int requestCode, String message, String[] permissions) {
        this.message = message;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        // The dialog cannot be cancelled, so the OK button is the only way out.
        AlertDialog dialog = new AlertDialog.Builder(App.sActivity).setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE")).setMessage(this.message).setPositiveButton(Utils.NativeLoadString("IDS_OK"), new PermissionRequestListener(this.requestCode, this.permissions)).setCancelable(false).create();
        dialog.show();
    }
}
