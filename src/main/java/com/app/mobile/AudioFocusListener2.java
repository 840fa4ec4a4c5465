package com.app.mobile;

import android.media.AudioManager;

public final class AudioFocusListener2 implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
        // The handler ignores every focus change.
    }
}
