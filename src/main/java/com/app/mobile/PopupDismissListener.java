/*
 * Stops active NFC scanning whenever the popup it is attached to is dismissed.
 */
package com.app.mobile;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    @Override
    public final void onDismiss() {
        NfcNdefTagManager.shutDownActiveScanning();
    }
}
