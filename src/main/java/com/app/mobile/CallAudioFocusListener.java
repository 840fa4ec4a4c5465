package com.app.mobile;

import android.media.AudioManager;

/**
 * The listener CallService requests audio focus with for a call.
 */
public final class CallAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    /**
     * A lost focus neither pauses nor ends the call here.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // The handler ignores every focus change.
    }
}
