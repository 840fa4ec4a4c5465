/*
 * Once the media player is prepared, sets the seek bar's maximum and the duration label to the
 * clip length in milliseconds and seeks to the start. kind 0 reaches the activity through a
 * VideoSurfaceListener; any other kind expects the CaptureActivity itself as target.
 */
package com.app.mobile;

import android.media.MediaPlayer;

public final class PreparedListener
        implements MediaPlayer.OnPreparedListener {

    public final int kind;

    public final Object target;

    public PreparedListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        CaptureActivity owner;
        int duration;
        switch (kind) {
            case 0:
                owner = ((VideoSurfaceListener)target).activity;
                duration = owner.mediaPlayer.getDuration();
                owner.seekBar.setMax(duration);
                owner.durationText.setText(owner.formatTime(duration));

                owner.mediaPlayer.seekTo(0);
                break;

            default:
                owner = (CaptureActivity)target;
                duration = owner.mediaPlayer.getDuration();
                owner.seekBar.setMax(duration);
                owner.durationText.setText(owner.formatTime(duration));

                owner.mediaPlayer.seekTo(0);
                break;
        }
    }

}
