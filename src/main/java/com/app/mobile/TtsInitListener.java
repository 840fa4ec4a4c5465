/*
 * Finishes setting up a MultimediaToolsImpl once its TextToSpeech engine reports that it is ready.
 * The status argument is never read. It registers an utterance progress listener by reflection, or
 * a completion listener on older versions, then creates the audio focus listener and calls
 * NativeTtsInitialized with the native handle.
 */
package com.app.mobile;

import android.speech.tts.TextToSpeech;

import java.lang.reflect.Method;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
	public final MultimediaToolsImpl owner;

	public TtsInitListener(MultimediaToolsImpl tools) {
		this.owner = tools;
	}

	public final void onInit(int status) {
		MultimediaToolsImpl tools = this.owner;

		if (Utils.getAndroidVersionCode() >= 15) {
			try {
				// The constructor that takes just the tools instance; a class may hold others.
				tools.pendingTag = MultimediaToolsImpl.TTSUtteranceProgressListener.class.getDeclaredConstructor(MultimediaToolsImpl.class).newInstance(tools);
				Method method = TextToSpeech.class.getMethod("setOnUtteranceProgressListener", Class.forName("android.speech.tts.UtteranceProgressListener"));

				method.invoke(tools.tts, tools.pendingTag);
			} catch (Throwable exception) {
			}
		} else tools.tts.setOnUtteranceCompletedListener(new TtsCompletionListener(tools));

		tools.textFocusListener = new AudioFocusListener(tools);

		MultimediaToolsImpl.NativeTtsInitialized(tools.nativeHandle);
	}
}
