/*
 * Decides when it is built whether scan feedback may beep, from the ringer mode, and if so
 * prepares a player for the default notification sound; close() releases that player.
 */
package alert;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

/**
 * Beep (the default notification sound, not in silent or vibrate ringer mode) and vibration for
 * an accepted scan.
 */
public final class ScanFeedback {
	public final Activity activity;
	public boolean beepEnabled;
	public boolean vibrateEnabled = true;
	public MediaPlayer mediaPlayer;

	public ScanFeedback(Activity activity) {
		this.activity = activity;
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Only the normal ringer mode allows the beep, so in silent or vibrate mode no player is
		// created.
		beepEnabled = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
		if (beepEnabled) {
			try {
				mediaPlayer = MediaPlayer.create(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public void close() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Cleared after release so a second close() does nothing.
			mediaPlayer = null;
		}
	}
}
