/*
 * Receives the end of a media projection and only passes it on to the base class.
 */
package com.app.mobile;

import android.media.projection.MediaProjection;

public final class MediaProjectionCallback extends MediaProjection.Callback {
    @Override
    public final void onStop() {
        super.onStop();
    }
}
