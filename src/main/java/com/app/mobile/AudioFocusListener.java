/*
 * Handles audio-focus changes for two kinds of listener. One built with a MediaPlayer acts on that
 * player. One built without a player only stops the tools' text playback. Focus gain restores full
 * volume and resumes, ducking lowers volume to 0.2, and a transient loss pauses the player and
 * reports its position to native code.
 */
package com.app.mobile;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

	public final MediaPlayer player;
	public final MultimediaToolsImpl tools;

	public AudioFocusListener(MultimediaToolsImpl tools) {
		this.tools = tools;
		this.player = null;
	}

	public AudioFocusListener(MultimediaToolsImpl tools, MediaPlayer player) {
		this.tools = tools;
		this.player = player;
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		final MediaPlayer mp = this.player;
		final MultimediaToolsImpl tools = this.tools;

		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// A listener whose player is no longer tools.audioPlayer ignores the gain, so a
				// replaced player is not restarted.
				if (mp == null || mp != tools.audioPlayer) return;
				mp.setVolume(1f, 1f);
				mp.start();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				if (mp != null) {
					tools.stopAudioPlayback();
				} else {
					tools.stopTextPlayback();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (mp != null) {
					if (mp == tools.audioPlayer) {
						mp.pause();
						// Position is reported in whole seconds: 12500 ms becomes 12.
						MultimediaToolsImpl.NativePlayAudioComplete(tools.nativeHandle, tools.audioPlayer.getCurrentPosition() / 1000);
						File file = tools.playingFile;
						if (file != null) {
							file.delete();
							tools.playingFile = null;
						}
					} else {
						mp.stop();
					}
					break;
				} else {
					tools.stopTextPlayback();
					break;
				}
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (mp == null || mp != tools.audioPlayer) return;
				mp.setVolume(0.2f, 0.2f);
				break;
		}
	}
}
