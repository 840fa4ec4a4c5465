package com.app.mobile;

public final class ProgressUpdater implements Runnable {
    public final CaptureActivity activity;
    public final int mode;

    @Override
    public void run() {
        // Both modes advance the position by wall-clock time since the last tick, capped at the
        // duration. They differ only in the reset called when playback has stopped. Example: a 50
        // ms gap adds 50 ms.
        switch (mode) {
            case 0:
                if (activity.mediaPlayer != null) {
                    long curr = System.currentTimeMillis();
                    if (activity.playing) {
                        activity.playbackPosition = Math.min(activity.playbackPosition + (curr - activity.lastTickTime), activity.mediaPlayer.getDuration());
                        activity.timeLabel.setText(activity.formatTime(activity.playbackPosition));
                        activity.progressBar.setProgress((int) activity.playbackPosition);
                        if (!activity.mediaPlayer.isPlaying()) {
                            activity.playbackPosition = 0;
                            activity.resetPlayButton();
                        }
                    }
                    // Updated even when paused, so resuming does not add the paused interval.
                    activity.lastTickTime = curr;
                    // Reposts itself every 50 ms until mediaPlayer becomes null.
                    activity.handler.postDelayed(this, 50);
                }
                break;
            default:
                if (activity.mediaPlayer != null) {
                    long curr = System.currentTimeMillis();
                    if (activity.playing) {
                        activity.playbackPosition = Math.min(activity.playbackPosition + (curr - activity.lastTickTime), activity.mediaPlayer.getDuration());
                        activity.timeLabel.setText(activity.formatTime(activity.playbackPosition));
                        activity.progressBar.setProgress((int) activity.playbackPosition);
                        if (!activity.mediaPlayer.isPlaying()) {
                            activity.playbackPosition = 0;
                            activity.resetPlayback();
                        }
                    }
                    activity.lastTickTime = curr;
                    activity.handler.postDelayed(this, 50);
                }
                break;
        }
    }

    public ProgressUpdater(CaptureActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
