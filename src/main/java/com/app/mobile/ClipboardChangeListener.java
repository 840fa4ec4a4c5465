package com.app.mobile;

import android.content.ClipboardManager;

/**
 * Tells the engine that the primary clip changed.
 */
public final class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
	@Override
	public void onPrimaryClipChanged() {
		// No clip content is passed, only the fact of a change.
		Clipboard.NativeOnClipboardChange();
	}
}
