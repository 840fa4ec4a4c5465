package com.app.mobile;

import android.widget.SeekBar;

/**
 * Seek bar of the recorded video (mode 0) or audio (mode 1) preview: a user move seeks the player
 * and the elapsed time follows it.
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	public final CaptureActivity activity;
	public final int mode;

	public SeekBarListener(CaptureActivity activity, int mode) {
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user moves seek; progress set by code is ignored, as is any move while there is no
		// player.
		if (fromUser && activity.mediaPlayer != null) {
			activity.mediaPlayer.seekTo(progress);
			// Progress is in milliseconds, the unit seekTo takes.
			activity.playedMillis = progress;
			activity.lastTickMillis = System.currentTimeMillis();
			activity.elapsedText.setText(activity.formatTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
