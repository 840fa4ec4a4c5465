package com.app.mobile;

import android.nfc.Tag;
import android.os.Parcelable;

/**
 * Receives a discovered NFC tag together with the NDEF messages delivered with it (or null).
 */
public interface TagHandler {
	public void handleTag(Tag tag, Parcelable[] rawMessages);
}
