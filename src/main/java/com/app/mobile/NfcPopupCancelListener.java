package com.app.mobile;

import android.view.View;

/** The cancel button of the NFC scan popup: closes the popup. */
public final class NfcPopupCancelListener implements View.OnClickListener {

	/**
	 * popupWindow is static on NfcNdefTagManager, so this closes whichever popup it holds.
	 */
	@Override
	public final void onClick(View view) {
		NfcNdefTagManager.popupWindow.dismiss();
	}

}
