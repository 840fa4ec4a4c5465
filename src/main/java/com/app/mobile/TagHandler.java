package com.app.mobile;

import android.nfc.Tag;
import android.os.Parcelable;

/**
 * Receives a discovered NFC tag together with its media types.
 */
public interface TagHandler {
	public void handleTag(Tag tag, Parcelable[] mediaTypes);
}
