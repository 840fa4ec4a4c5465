/*
 * Runs the fingerprint dialog's UI steps on this handler's thread. what 1 shows a message in the
 * error colour and posts what 4 two seconds later to restore the prompt. what 2 shows an error and
 * posts what 3 two seconds later with result 2. what 3 dismisses the dialog and reports arg1 and
 * the text to the listener.
 */
package com.app.mobile;

import android.os.Handler;
import android.os.Message;

public final class FingerprintHandler extends Handler {

	public final CredentialDialogFragment dialog;

	@Override
	public final void handleMessage(Message message) {
		Message delayedMessage;
		switch (message.what) {
		default:
			return;
		case 1:
			dialog.updateState(2);
			dialog.errorText.setTextColor(dialog.errorColor);
			dialog.errorText.setText((CharSequence)message.obj);
			// Drops a pending restore so an older timer cannot clear a newer message early.
			removeMessages(4);
			delayedMessage = obtainMessage(4);
			break;
		case 2:
			dialog.updateState(2);
			dialog.errorText.setTextColor(dialog.errorColor);
			dialog.errorText.setText((CharSequence)message.obj);
			removeMessages(4);
			// The error text rides along as obj, so the listener receives it with result 2.
			delayedMessage = obtainMessage(3, 2, 0, message.obj);
			break;
		case 3:
			dialog.dismiss();
			dialog.listener.onResult(message.arg1, message.obj != null ? message.obj.toString() : null);
			return;
		case 4:
			dialog.updateState(1);
			dialog.errorText.setTextColor(dialog.defaultColor);
			dialog.errorText.setText(Utils.NativeLoadString("IDS_TOUCH_SENSOR"));
			return;
		}
		sendMessageDelayed(delayedMessage, 2000L);
	}

	public FingerprintHandler(CredentialDialogFragment dialogFragment) {
		dialog = dialogFragment;
	}
}
