/*
 * Drives a CaptureActivity's playback clock from the UI handler, rescheduling itself every 50 ms
 * while the activity has a media player; once the player is null, the chain stops. While playing,
 * each tick advances playedMillis by the wall time since the last tick, capped at the duration,
 * and shows it in the text and seek bar. When the player has stopped, the position returns to 0.
 * Mode 0 then resets the play button, and any other mode resets playback.
 */
package com.app.mobile;

public final class ProgressUpdater implements Runnable {
    public final CaptureActivity activity;
    public final int mode;

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (activity.mediaPlayer != null) {
                    long curr = System.currentTimeMillis();
                    if (activity.playing) {
                        // Example: at 4000 ms, with 60 ms since the last tick and a 4030 ms
                        // duration, playedMillis becomes min(4060, 4030) = 4030.
                        activity.playedMillis = Math.min(activity.playedMillis + (curr - activity.lastTickMillis), activity.mediaPlayer.getDuration());
                        activity.elapsedText.setText(activity.formatTime(activity.playedMillis));
                        activity.seekBar.setProgress((int) activity.playedMillis);
                        if (!activity.mediaPlayer.isPlaying()) {
                            activity.playedMillis = 0;
                            activity.resetPlayButton();
                        }
                    }
                    // Updated while paused too, so paused time is not added after resuming.
                    activity.lastTickMillis = curr;
                    activity.uiHandler.postDelayed(this, 50);
                }
                break;
            default:
                if (activity.mediaPlayer != null) {
                    long curr = System.currentTimeMillis();
                    if (activity.playing) {
                        activity.playedMillis = Math.min(activity.playedMillis + (curr - activity.lastTickMillis), activity.mediaPlayer.getDuration());
                        activity.elapsedText.setText(activity.formatTime(activity.playedMillis));
                        activity.seekBar.setProgress((int) activity.playedMillis);
                        if (!activity.mediaPlayer.isPlaying()) {
                            activity.playedMillis = 0;
                            activity.resetPlayback();
                        }
                    }
                    activity.lastTickMillis = curr;
                    activity.uiHandler.postDelayed(this, 50);
                }
                break;
        }
    }

    public ProgressUpdater(CaptureActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
