/*
 * Opens a microphone AudioRecord in its constructor, starts recording and then starts itself as a
 * thread. The thread's loop copies each block it reads to the stream until started is cleared, and
 * drops blocks while paused. When the loop ends, normally or on a write error, the recorder is
 * stopped and released and the stream is closed.
 */
package com.app.mobile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Records 16-bit PCM from the microphone and writes it to the engine's stream until started is
 * cleared; while paused the read data is dropped.
 */
public final class AudioRecorder extends Thread {
	public final MultimediaToolsImpl tools;
	public final OutputStream stream;
	public final AudioRecord record;
	public final int bufferSize;
	public volatile boolean started = true;
	public volatile boolean paused;

	public AudioRecorder(MultimediaToolsImpl tools, OutputStream stream, int sampleRate, int channelMask, int bufferSize) {
		this.tools = tools;
		this.stream = stream;
		this.bufferSize = bufferSize;
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// A failed setup is released at once and reported by exception, so no thread is started
		// for it.
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			throw new IllegalStateException("AudioRecord is not initialized");
		}
		record.startRecording();
		start();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[bufferSize];
		try {
			while (started) {
				int read = record.read(buffer, 0, buffer.length);
				if (read > 0 && !paused)
					stream.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			record.stop();
			record.release();
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}
	}
}
