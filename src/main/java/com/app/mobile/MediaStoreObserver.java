package com.app.mobile;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches one MediaStore collection (0 images, 1 video, 2 audio) and tells the engine when it changes.
 */
public final class MediaStoreObserver extends ContentObserver {
	public final int uriIndex;

	public MediaStoreObserver(App app, Handler handler, int uriIndex) {
		super(handler);
		this.uriIndex = uriIndex;
	}

	@Override
	public final void onChange(boolean selfChange) {
		// Every change, including self-caused ones, notifies the engine with the collection index.
		App.notifyMultimediaChanged(uriIndex);
	}
}
