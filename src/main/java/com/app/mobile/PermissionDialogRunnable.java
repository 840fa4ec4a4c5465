/*
 * Shows a non-cancelable permission dialog with Settings and Cancel buttons, whose texts come from
 * the native string table. Mode 0 asks for photo and video access and uses an app string resource
 * for the message when one exists; any other mode asks for external storage.
 */
package com.app.mobile;

import android.app.AlertDialog;

public final class PermissionDialogRunnable implements Runnable {
    public final int mode;
    public final long callbackId;

    public PermissionDialogRunnable(long id, int mode) {
        this.mode = mode;
        this.callbackId = id;
    }

    @Override
    public final void run() {
        if (this.mode == 0) {
            final long capturedId = this.callbackId;
            String message = App.findStringResource("permission_request_image_video");
            // Fall back to the native string when no resource was found
            if (message == null) {
                message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_PHOTO_VIDEO_LIBRARY");
            }
            // Each button gets a PermissionClickListener with the callback id and a code: 0 and 1
            // for the photo/video dialog's Settings and Cancel, 2 and 3 for the storage dialog's,
            // so one listener type can tell both dialogs apart.
            new AlertDialog.Builder(App.sActivity)
                    .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
                    .setMessage(message)
                    .setPositiveButton(Utils.NativeLoadString("IDS_SETTINGS"), new PermissionClickListener(
                            capturedId, 0))
                    .setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), new PermissionClickListener(
                            capturedId, 1))
                    .setCancelable(false)
                    .create()
                    .show();
            // Returns so the storage dialog below is not shown as well.
            return;
        }
        final long capturedId = this.callbackId;
        String message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_EXTERNAL_STORAGE");
        new AlertDialog.Builder(App.sActivity)
                .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
                .setMessage(message)
                .setPositiveButton(Utils.NativeLoadString("IDS_SETTINGS"), new PermissionClickListener(
                        capturedId, 2))
                .setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), new PermissionClickListener(
                        capturedId, 3))
                .setCancelable(false)
                .create()
                .show();
    }
}
