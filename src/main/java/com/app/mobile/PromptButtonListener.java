package com.app.mobile;

import android.content.DialogInterface;

/** Negative button of the availability probe's prompt, which is never shown: nothing to do. */
final class PromptButtonListener implements DialogInterface.OnClickListener {
    /**
     * The builder takes a listener even for a button with no action.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
