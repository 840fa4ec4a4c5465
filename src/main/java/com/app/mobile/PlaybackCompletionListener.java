/*
 * Finishes a MediaPlayer playback for MultimediaToolsImpl. Mode 0 releases audio focus, reports
 * the end position in whole seconds to native code and deletes the played file. Other modes only
 * release the audio focus held by the sound focus listener.
 */
package com.app.mobile;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	public final MultimediaToolsImpl tools;
	public final int mode;

	public PlaybackCompletionListener(MultimediaToolsImpl tools, int mode) {
		this.mode = mode;
		this.tools = tools;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		switch (mode) {
			case 0:
				tools.audioManager.abandonAudioFocus(tools.audioFocusListener);
				// Integer division truncates, so a position of 2999 ms is reported as 2.
				int time = mp.getCurrentPosition() / 1000;
				MultimediaToolsImpl.NativePlayAudioComplete(tools.nativeHandle, time);
				if (tools.playingFile != null) {
					tools.playingFile.delete();
					tools.playingFile = null;
				}
				break;
			default:
				tools.audioManager.abandonAudioFocus(tools.soundFocusListener);
		}
	}
}
