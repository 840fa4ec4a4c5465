package com.app.mobile;

import android.content.DialogInterface;
import android.os.CancellationSignal;

/**
 * Dialog button handler that cancels the operation, then reports result code 1 with no data.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
	public final CancellationSignal cancelSignal;
	public final BiometricCallback callback;

	/**
	 * Creates a cancel click listener.
	 * 
	 * @param cancelSignal The cancellation signal to cancel.
	 * @param callback     The callback to invoke.
	 */
	public CancelClickListener(CancellationSignal cancelSignal, BiometricCallback callback) {
		this.cancelSignal = cancelSignal;
		this.callback = callback;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Cancellation happens before the callback, so the handler already sees a cancelled
		// signal.
		this.cancelSignal.cancel();
		this.callback.onResult(1, null);
	}
}
