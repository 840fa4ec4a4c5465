package com.app.mobile;

import android.view.View;

public final class CancelClickListener2 implements View.OnClickListener {

	@Override
	public final void onClick(View view) {
		NfcNdefTagManager.popupWindow.dismiss();
	}

}
