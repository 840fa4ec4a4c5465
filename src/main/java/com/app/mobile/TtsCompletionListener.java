/*
 * Drives chunked text-to-speech: when an utterance ends, the owner speaks its next chunk unless
 * the finished id is lastUtteranceIndex, which clears the chunks and notifies native code.
 */
package com.app.mobile;

import android.speech.tts.TextToSpeech;

public final class TtsCompletionListener implements TextToSpeech.OnUtteranceCompletedListener {
    public final MultimediaToolsImpl owner;

    public TtsCompletionListener(MultimediaToolsImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onUtteranceCompleted(String uttId) {
        if (uttId.equals(String.valueOf(this.owner.lastUtteranceIndex))) {
            this.owner.textChunks.clear();
            MultimediaToolsImpl.NativeOnPlayTextComplete(this.owner.nativeHandle);
        } else {
            this.owner.speakNextChunk();
        }
    }
}
