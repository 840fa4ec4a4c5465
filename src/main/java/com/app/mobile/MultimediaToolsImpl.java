/*
 * Bridges native code, identified by nativeHandle, to Android media services: text-to-speech split
 * into chunks, music playback from assets, URIs or a temp file, short alert sounds with vibration,
 * and microphone recording either to a file through MediaRecorder or as PCM through an
 * AudioRecorder thread. Completion and stop events go back through the static native methods,
 * always carrying the current handle. The instance registers itself for activity lifecycle
 * callbacks, so leaving, pausing or resuming the activity stops playback or pauses and resumes
 * recording; freeResources undoes that registration and zeroes the handle. initTts must run before
 * any text method, and requestTempFilePath before the no-argument playAudio and getAudioDuration
 * overloads.
 */
package com.app.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import compat.Api23Compat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MultimediaToolsImpl implements LifecycleCallbacks
{
	/**
	 * One id is shared by the in-progress and paused recording notifications, so posting one
	 * replaces the other and a single cancel removes whichever is shown.
	 */
	private static final int NOTIFICATION_ID = 0x70000000;
	
	public final Vibrator vibrator;
	public final AudioManager audioManager;
	public final MediaPlayer audioPlayer;
	public final AudioFocusListener audioFocusListener;
	public final MediaPlayer soundAlertPlayer;
	public final AudioFocusListener soundFocusListener;
	/**
	 * Passed to every native callback; freeResources sets it to 0.
	 */
	public long nativeHandle;
	public boolean hasVibrator;
	public boolean foregroundRequested;
	public boolean isForeground;
	public boolean isPaused;
	public boolean bound;
	public TextToSpeech tts;
	public AudioFocusListener textFocusListener;
	/**
	 * Chunks of at most 300 characters built by playText; the entries are Strings even though the
	 * list is raw.
	 */
	public ArrayList textChunks;
	/**
	 * Index of the next chunk speakNextChunk will speak, which is also that chunk's utterance id.
	 */
	public int utteranceIndex;
	/**
	 * Utterance id whose completion ends text playback; playText sets it to the final chunk and
	 * stopTextPlayback sets it to the chunk in progress.
	 */
	public int lastUtteranceIndex;
	public Object pendingTag;
	/**
	 * File handed out by requestTempFilePath; the no-argument overloads read it, and
	 * getAudioDuration deletes it.
	 */
	public File tempFile;
	/**
	 * Temp file owned by the current music playback, deleted when that playback is stopped or
	 * resources are freed.
	 */
	public File playingFile;
	public AudioForegroundService service;
	public AudioRecorder recordThread;
	public MediaRecorder recorder;
	/**
	 * Set by playText on version code 21 or higher to the four-argument speak; while it is null,
	 * speakNextChunk uses the HashMap form.
	 */
	public Method speakMethod;
	/**
	 * When set by the last playText or playAudio call, onStop leaves that playback running.
	 */
	public boolean keepTextOnStop;
	public boolean keepAudioOnStop;

	public static native void NativePlayAudioComplete(long nativeHandle, int position);
	public static native void NativeOnPlayTextComplete(long nativeHandle);
	public static native void NativeTtsInitialized(long nativeHandle);
	public static native OutputStream NativeOpenAudioRecordStream(long nativeHandle);
	public static native void NativeOnStopAudioRecording(long nativeHandle);
	public static native boolean NativeTryLockDevices(int micLock, int cameraLock);
	public static native void NativeUnlockDevices(int devicesUnlock);
	public static native void NativeWriteAudioBuffer(long nativeHandle, byte[] buffer, int bytesRead);

	/**
	 * The music player reports completion with code 0 and the alert player with code 1. The
	 * constructor's registration for lifecycle callbacks is undone only by freeResources.
	 */
	public MultimediaToolsImpl(long nativeHandle)
	{
		this.audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);
		this.audioPlayer = new MediaPlayer();
		this.audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.audioPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, 0));
		this.audioFocusListener = new AudioFocusListener(this, this.audioPlayer);
		this.soundAlertPlayer = new MediaPlayer();
		this.soundAlertPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		this.soundAlertPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, 1));
		this.soundFocusListener = new AudioFocusListener(this, this.soundAlertPlayer);
		this.vibrator = (Vibrator)App.sActivity.getSystemService(Context.VIBRATOR_SERVICE);
		this.hasVibrator = false;
		try
		{
			// If the lookup or the call fails, hasVibrator stays false and every vibration request
			// is skipped.
			final Method hasVibrator = Vibrator.class.getMethod("hasVibrator");
			this.hasVibrator = (Boolean)hasVibrator.invoke(this.vibrator);
		}
		catch(Throwable e)
		{
		}
		this.nativeHandle = nativeHandle;
		this.tempFile = null;
		this.playingFile = null;
		App.sActivity.addLifecycleCallbacks(this);
	}
	
	/**
	 * On API 26 or higher the audio channel is created before the builder is assigned to it. The
	 * title is the app's label.
	 */
	public static Notification buildNotification(final Context context, final String text)
	{
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = NotificationChannelHelper.createAudioChannel();
			((NotificationManager)Api23Compat.getNotificationManager(context)).createNotificationChannel(channel);
		}
		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		builder.setContentText(text);
		PushNotificationService.applyNotificationIcons(context, builder);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannelHelper.setAudioChannel(builder);
		}
		return builder.build();
	}
	
	/**
	 * Splits on '_' or '-': "en_US" gives Locale("en", "US") and "zh-Hant-TW" gives three parts,
	 * while "fr" or a string of four or more parts is passed whole. An empty string means the
	 * device default. Returns null when the engine reports missing data or no support, so tts must
	 * already exist.
	 */
	public final Locale resolveLocale(final String localeString)
	{
		Locale locale;
		if (localeString.isEmpty()) {
			locale = Locale.getDefault();
		}
		else
		{
			final String[] split = localeString.split("[_-]");
			if (split.length == 3) {
				locale = new Locale(split[0], split[1], split[2]);
			}
			else if (split.length == 2){
				locale = new Locale(split[0], split[1]);
			}
			else {
				locale = new Locale(localeString);
			}
		}
		return (this.tts.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA || this.tts.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) ? null : locale;
	}
	
	/**
	 * Keeps only one chunk queued at a time: each onDone that is not for the last chunk queues the
	 * next one. With three chunks lastUtteranceIndex is 2, so onDone("0") speaks chunk 1 and
	 * onDone("2") clears the list and reports completion.
	 */
	public class TTSUtteranceProgressListener extends UtteranceProgressListener
	{
		@Override
		public void onStart(final String utteranceId) {
		}
		
		@Override
		public void onDone(final String utteranceId) {
			if (utteranceId.equals(String.valueOf(MultimediaToolsImpl.this.lastUtteranceIndex))) {
				MultimediaToolsImpl.this.textChunks.clear();
				NativeOnPlayTextComplete(MultimediaToolsImpl.this.nativeHandle);
			}
			else {
				MultimediaToolsImpl.this.speakNextChunk();
			}
		}
		
		@Override
		public void onError(final String utteranceId) {
			MultimediaToolsImpl.this.textChunks.clear();
			NativeOnPlayTextComplete(MultimediaToolsImpl.this.nativeHandle);
		}
	}
	
	/**
	 * Opens "<folder>/<name>.mp3" from the app assets, for example "sounds/ding.mp3", and prepares the
	 * player. Returns false only on IOException. The descriptor is closed once setDataSource has
	 * it.
	 */
	public static boolean prepareFromAssets(final String name, final MediaPlayer mediaPlayer, final String folder)
	{
		try
		{
			final String assetPath = String.format("%s/%s.mp3", folder, name);
			final AssetFileDescriptor descriptor = App.sActivity.getAssets().openFd(assetPath);
			// reset returns the player to idle, so setDataSource is allowed whatever it held
			// before.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			mediaPlayer.prepare();
			return true;
		}
		catch(IOException ex)
		{
			return false;
		}
	}
	
	@Override
	public final void onStart()
	{
	}
	
	@Override
	public final void onStop()
	{
		if (!this.keepTextOnStop) {
			this.stopTextPlayback();
		}
		if (!this.keepAudioOnStop) {
			this.stopAudioPlayback();
		}
	}
	
	@Override
	public final void onResume()
	{
		if (this.foregroundRequested) {
			resumeRecording(App.sActivity);
		}
	}
	
	@Override
	public final void onRotate()
	{
	}
	
	@Override
	public final void onPause()
	{
		if (this.foregroundRequested) {
			pauseRecording(App.sActivity);
		}
	}
	
	@Override
	public final void onDestroy()
	{
		if (this.isForeground)
		{
			if (Build.VERSION.SDK_INT >= 28) {
				if (this.service != null) {
					this.service.stopForeground(true);
				}
			}
			else {
				((NotificationManager)App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
			}
			this.stopAudioRecording(false);
		}
	}
	
	/**
	 * The engine finishes initialising later, through TtsInitListener.
	 */
	public void initTts()
	{
		this.tts = new TextToSpeech(App.sActivity, new TtsInitListener(this));
	}
	
	/**
	 * Each listener is cleared and its focus dropped before that engine or player is stopped, so
	 * no completion callback reaches native code during teardown. After that the handle is zeroed
	 * and recording stops without a report. The released players cannot be used again.
	 */
	public void freeResources()
	{
		if (this.tts != null) {
			final int androidVersionCode = Utils.getAndroidVersionCode();
			if (androidVersionCode >= 15) {
				try
				{
					// the listener setter is looked up by reflection and cleared with a null argument
					final Class<?> clazz = Class.forName("android.speech.tts.UtteranceProgressListener");
					final Method method = TextToSpeech.class.getMethod("setOnUtteranceProgressListener", clazz);
					method.invoke(this.tts, new Object[] { null });
				}
				catch(Throwable e)
				{
				}
			}
			else {
				// Below version code 15 the utterance-completed listener is cleared instead.
				this.tts.setOnUtteranceCompletedListener(null);
			}
			this.audioManager.abandonAudioFocus(this.textFocusListener);
			this.stopTextPlayback();
			this.tts.shutdown();
		}
		if (this.audioPlayer != null)
		{
			this.audioPlayer.setOnCompletionListener(null);
			this.audioManager.abandonAudioFocus(this.audioFocusListener);
			this.audioPlayer.stop();
			this.audioPlayer.release();
			if (this.playingFile != null)
			{
				this.playingFile.delete();
				this.playingFile = null;
			}
		}
		if (this.soundAlertPlayer != null)
		{
			this.soundAlertPlayer.setOnCompletionListener(null);
			this.audioManager.abandonAudioFocus(this.soundFocusListener);
			this.soundAlertPlayer.stop();
			this.soundAlertPlayer.release();
		}
		this.nativeHandle = 0;
		this.stopAudioRecording(false);
		App.sActivity.removeLifecycleCallbacks(this);
	}
	
	public boolean isTextPlaybackSupported(final String localeString)
	{
		return this.resolveLocale(localeString) != null;
	}
	
	/**
	 * Any earlier speech is stopped first. Returns false only for an unavailable locale or a
	 * missing speak method. When audio focus is refused it returns true without speaking anything
	 * or calling back.
	 */
	public boolean playText(final String text, final String localeString, final double speechRate, final double pitch, final boolean keepTextOnStop)
	{
		this.stopTextPlayback();
		if (this.audioManager.requestAudioFocus(this.textFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			this.keepTextOnStop = keepTextOnStop;
			final Locale locale = this.resolveLocale(localeString);
			// The list and index are reset before the locale check, so a previous text's chunks
			// are discarded on either path.
			this.textChunks = new ArrayList();
			this.utteranceIndex = 0;
			if (locale == null) {
				return false;
			}
			this.tts.setLanguage(locale);
			this.tts.setSpeechRate((float)speechRate);
			this.tts.setPitch((float)pitch);
			final BreakIterator sentenceInstance = BreakIterator.getSentenceInstance(locale);
			// Newlines become spaces before sentence splitting. This keeps the string length, so
			// the break offsets still index flatText.
			final String flatText = text.replace('\n', ' ');
			sentenceInstance.setText(flatText);
			// Each pair [first, next) is one sentence, and a sentence of at most 300 characters
			// becomes a single chunk.
			int first = sentenceInstance.first();
			int next = sentenceInstance.next();
	   	while (next != BreakIterator.DONE)
	   	{
	   		final int sentenceLength = next - first;
	   		if (sentenceLength > 300)
	   		{
	   			// a long sentence is cut at word boundaries into chunks of at most 300 characters
	   			final BreakIterator wordInstance = BreakIterator.getWordInstance(locale);
	   			final String sentence = flatText.substring(first, next);
	   			wordInstance.setText(sentence);
	   			// Offsets are relative to sentence. chunkStart is where the pending chunk begins,
	   			// and lastBoundary is the furthest word end that still fits, or -1 when there is
	   			// none. On overflow nextWord is not advanced, so the same word is tested again
	   			// from the new start. Example: a 700-character run with no break has one boundary
	   			// at 700, giving chunks [0,300), [300,600) and, from the final add, [600,700).
	   			int chunkStart = wordInstance.first();
	   			int nextWord = wordInstance.next();
	   			int lastBoundary = -1;
	   			while (nextWord != BreakIterator.DONE)
	   			{
	   				if (nextWord - chunkStart > 300)
	   				{
	   					// no word boundary within the limit: cut the word itself
	   					if (lastBoundary == -1) {
	   						lastBoundary = chunkStart + 300;
	   					}
	   					this.textChunks.add(sentence.substring(chunkStart, lastBoundary));
	   					chunkStart = lastBoundary;
	   					lastBoundary = -1;
	   				}
	   				else
						{
	   					lastBoundary = nextWord;
	   					nextWord = wordInstance.next();
	   				}
	   			}
	   			// Flushes the tail that fitted but was not yet added.
	   			if (lastBoundary != -1) {
	   				this.textChunks.add(sentence.substring(chunkStart, lastBoundary));
	   			}
				}
	   		else {
	   			this.textChunks.add(flatText.substring(first, next));
	   		}
	   		first = next;
	   		next = sentenceInstance.next();
			}
	   	// This is -1 when nothing was chunked.
	   	lastUtteranceIndex = this.textChunks.size() - 1;
	   	if (Utils.getAndroidVersionCode() >= 21) {
				try {
					this.speakMethod = TextToSpeech.class.getMethod("speak", CharSequence.class, Integer.TYPE, Bundle.class, String.class);
				}
				catch(Throwable ex) {
					return false;
				}
	   	}
	   	// Empty text has no chunk to speak: playback is complete at once.
	   	if (this.textChunks.isEmpty()) {
	   		NativeOnPlayTextComplete(this.nativeHandle);
	   	}
	   	else {
	   		this.speakNextChunk();
	   	}
		}
		return true;
	}
	
	/**
	 * Queues textChunks[utteranceIndex] with its index as the utterance id, which lets onDone tell
	 * which chunk finished, then advances the index. An exception from the reflective call is
	 * ignored.
	 */
	public final void speakNextChunk()
	{
		final String chunk = (String)this.textChunks.get(this.utteranceIndex);
		if (this.speakMethod != null)
		{
			final Object[] args = { chunk, TextToSpeech.QUEUE_ADD, null, String.valueOf(this.utteranceIndex) };
			try
			{
				this.speakMethod.invoke(this.tts, args);
			}
			catch(Throwable ex) {
			}
		}
		else {
			final HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("utteranceId", String.valueOf(this.utteranceIndex));
			this.tts.speak(chunk, TextToSpeech.QUEUE_ADD, hashMap);
		}
		++this.utteranceIndex;
	}
	
	/**
	 * Acts only while the engine is speaking. Marking the chunk in progress (utteranceIndex - 1)
	 * as the last makes its onDone report completion instead of queuing another chunk.
	 */
	public void stopTextPlayback()
	{
		if (this.tts != null && this.tts.isSpeaking())
		{
			this.lastUtteranceIndex = this.utteranceIndex - 1;
			this.tts.stop();
			this.audioManager.abandonAudioFocus(this.textFocusListener);
		}
	}
	
	/**
	 * Prepares a separate player and reads its length in whole seconds, truncated, so 2999 ms
	 * gives 2. Returns -1 when preparation fails. tempFile is deleted afterwards in every case, so
	 * the no-argument overload uses it up.
	 */
	public int getAudioDuration(String source, boolean fromAssets)
	{
		final MediaPlayer mediaPlayer = new MediaPlayer();
		boolean prepared;
		if (fromAssets) {
			prepared = prepareFromAssets(source, mediaPlayer, "platform_sounds");
		}
		else
		{
			final Uri uri = Uri.parse(source);
			prepared = false;
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(App.sActivity, uri);
				mediaPlayer.prepare();
				prepared = true;
			}
			catch(Throwable ex) {
			}
		}
		int duration;
		if (prepared)
		{
			duration = mediaPlayer.getDuration() / 1000;
			mediaPlayer.release();
		}
		else {
			duration = -1;
		}
		if (tempFile != null)
		{
			tempFile.delete();
			tempFile = null;
		}
		return duration;
	}
	
	/**
	 * Stopping the current playback first deletes the file of a playback that is still running.
	 * The pending tempFile then passes to this playback, and asset names resolve in
	 * "platform_sounds".
	 */
	public boolean playAudio(String source, final int startSeconds, final boolean keepOnStop, final boolean fromAssets)
	{
		this.stopAudioPlayback();
		this.playingFile = this.tempFile;
		this.keepAudioOnStop = keepOnStop;
		final MediaPlayer audioPlayer = this.audioPlayer;
		boolean prepared;
		if (fromAssets) {
			prepared = prepareFromAssets(source, audioPlayer, "platform_sounds");
		}
		else
		{
			final Uri uri = Uri.parse(source);
			prepared = false;
			try {
				audioPlayer.reset();
				audioPlayer.setDataSource(App.sActivity, uri);
				audioPlayer.prepare();
				prepared = true;
			}
			catch(Throwable ex) {
			}
		}
		if (prepared)
		{
			// Playback starts at startSeconds. Returns true once prepared even if focus is refused
			// and nothing starts.
			if (this.audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				// The start position is converted to milliseconds, so 5 seconds seeks to 5000.
				audioPlayer.seekTo(startSeconds * 1000);
				audioPlayer.start();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Acts only while playing: it reports the stop position to native code in whole seconds, then
	 * deletes the owned temp file.
	 */
	public void stopAudioPlayback()
	{
		if (this.audioPlayer != null && this.audioPlayer.isPlaying())
		{
			this.audioPlayer.stop();
			this.audioManager.abandonAudioFocus(this.audioFocusListener);
			NativePlayAudioComplete(this.nativeHandle, this.audioPlayer.getCurrentPosition() / 1000);
			if (this.playingFile != null)
			{
				this.playingFile.delete();
				this.playingFile = null;
			}
		}
	}

	/**
	 * Creates a new file in the cache directory and remembers it as tempFile. It returns null if
	 * creation fails, which leaves tempFile unchanged.
	 */
	public String requestTempFilePath()
	{
		try {
			return (tempFile = File.createTempFile("tempAudioFile", null, App.sActivity.getCacheDir())).getAbsolutePath();
		}
		catch(IOException ex) {
			return null;
		}
	}
	
	/**
	 * Requires a prior successful requestTempFilePath.
	 */
	public int getAudioDuration()
	{
		return this.getAudioDuration(this.tempFile.getAbsolutePath(), false);
	}
	
	public int getAudioDuration(final String source)
	{
		return this.getAudioDuration(source, false);
	}
	
	/**
	 * Requires a prior successful requestTempFilePath; the file then belongs to this playback.
	 */
	public boolean playAudio(final int startSeconds, final boolean keepOnStop)
	{
		return this.playAudio(this.tempFile.getAbsolutePath(), startSeconds, keepOnStop, false);
	}
	
	public boolean playAudio(final String source, final int startSeconds, final boolean keepOnStop)
	{
		return this.playAudio(source, startSeconds, keepOnStop, false);
	}
	
	/**
	 * "defaultSoundAlert" uses the system default notification sound and "emptySoundAlert" plays
	 * nothing; in both cases the call still vibrates and returns true. Any other name is an asset
	 * from "platform_sounds" when platform is set, otherwise from "sounds", and returns false if it is
	 * missing, with no vibration.
	 */
	public boolean playSoundAlert(final String soundName, final long[] vibrationPattern, final boolean platform)
	{
		final MediaPlayer soundAlertPlayer = this.soundAlertPlayer;
		// A running alert is stopped, so the new one replaces it.
		if (soundAlertPlayer.isPlaying()) {
			soundAlertPlayer.stop();
		}
		boolean prepared;
		if (soundName.equals("defaultSoundAlert"))
		{
			final Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			prepared = false;
			if (defaultUri != null)
			{
				try
				{
					soundAlertPlayer.reset();
					soundAlertPlayer.setDataSource(App.sActivity, defaultUri);
					soundAlertPlayer.prepare();
					prepared = true;
				}
				catch(Throwable ex)
				{
				}
			}
		}
		else if (soundName.equals("emptySoundAlert"))
		{
			prepared = false;
		}
		else
		{
			if (platform) {
				prepared = prepareFromAssets(soundName, soundAlertPlayer, "platform_sounds");
			}
			else {
				prepared = prepareFromAssets(soundName, soundAlertPlayer, "sounds");
			}
			if (!prepared) {
				return false;
			}
		}
		// Sound starts only with transient, duckable focus; the vibration below runs whether or
		// not focus was granted.
		if (prepared && this.audioManager.requestAudioFocus(this.soundFocusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			soundAlertPlayer.start();
		}
		// The repeat index -1 plays the pattern once.
		if (this.hasVibrator)
		{
			final int androidVersionCode = Utils.getAndroidVersionCode();
			final Vibrator vibrator = this.vibrator;
			if (androidVersionCode >= 21) {
				try
				{
					// vibrate with notification audio attributes, resolved by reflection
					final Class<?> attributesClass = Class.forName("android.media.AudioAttributes");
					final Class<?> builderClass = Class.forName("android.media.AudioAttributes$Builder");
					final Object builder = builderClass.newInstance();
					builderClass.getMethod("setUsage", Integer.TYPE).invoke(builder, attributesClass.getField("USAGE_NOTIFICATION").getInt(null));
					final Object attributes = builderClass.getMethod("build", new Class[0]).invoke(builder, new Object[0]);
					Vibrator.class.getMethod("vibrate", Class.forName("[J"), Integer.TYPE, attributesClass).invoke(vibrator, vibrationPattern, -1, attributes);
				}
				catch(Throwable ex) {
				}
			}
			else {
				vibrator.vibrate(vibrationPattern, -1);
			}
		}
		return true;
	}
	
	public void playVibro()
	{
		if (this.hasVibrator)
		{
			if (Build.VERSION.SDK_INT >= 26) {
				this.vibrator.vibrate(NotificationChannelHelper.createOneShotVibration());
			}
			else {
				// Below API 26 this is a single 400 ms vibration.
				this.vibrator.vibrate(400L);
			}
		}
	}
	
	/**
	 * Returns 0 on success, 5 on a setup error, or 6 during a call (audio mode 2 or 3) or on
	 * IllegalStateException. format 0 records to the file outputPath with MediaRecorder; format 1 streams PCM through
	 * AudioRecorder to a native stream. When a recorder is already active the call returns 0
	 * without restarting.
	 */
	public int startAudioRecording(final String outputPath, final int format, final boolean stereo, final int sampleRate, final int bitRate, final boolean foregroundRequested, final boolean isForeground)
	{
		final int mode = this.audioManager.getMode();
		// 6 is the result while a call is in progress or when the recorder is in an illegal state
		int result = 6;
		// MODE_IN_CALL and MODE_IN_COMMUNICATION are modes 2 and 3.
		if (mode != AudioManager.MODE_IN_CALL && mode != AudioManager.MODE_IN_COMMUNICATION)
		{
			// The flags are stored before any recorder is created, so a failed start still updates
			// them.
			this.foregroundRequested = foregroundRequested;
			this.isForeground = isForeground;
			this.isPaused = false;
			if (format == 0)
			{
				// An existing recorder returns 0 without applying the new settings.
				if (this.recorder != null) {
					result = 0;
				}
				else
				{
					try
					{
						this.recorder = new MediaRecorder();
						this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						this.recorder.setAudioSamplingRate(sampleRate);
						this.recorder.setAudioEncodingBitRate(bitRate);
						this.recorder.setAudioChannels(stereo ? 2 : 1);
						this.recorder.setOutputFile(outputPath);
						this.recorder.prepare();
						this.recorder.start();
						result = 0;
					}
					catch(IllegalStateException ex)
					{
						// the result stays 6
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						result = 5;
					}
				}
			}
			else if (format != 1 || this.recordThread != null) {
				result = 0;
			}
			else
			{
				int channelMask;
				if (stereo) {
					channelMask = AudioFormat.CHANNEL_IN_STEREO;
				}
				else {
					channelMask = AudioFormat.CHANNEL_IN_MONO;
				}
				// The minimum buffer is for 16-bit PCM; either error code gives result 5.
				final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
				if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
					result = 5;
				}
				else
				{
					// The native stream is opened before the thread is built and handed to it with
					// the minimum buffer size.
					final OutputStream stream = NativeOpenAudioRecordStream(this.nativeHandle);
					try
					{
						this.recordThread = new AudioRecorder(this, stream, sampleRate, channelMask, minBufferSize);
						result = 0;
					}
					catch(IllegalStateException ex)
					{
						// the result stays 6
					}
					catch(Exception ex)
					{
						result = 5;
					}
				}
			}
			// On success in foreground mode the foreground service is bound, and bound keeps the
			// bind result so that stopAudioRecording unbinds only after a successful bind. On
			// failure the partial state is cleared, with a stop report only if foreground handling
			// was requested.
			if (result == 0)
			{
				if (isForeground)
				{
					final Context applicationContext = App.sActivity.getApplicationContext();
					final Intent intent = new Intent(applicationContext, AudioForegroundService.class);
					intent.setPackage(applicationContext.getPackageName());
					this.bound = applicationContext.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
			else {
				this.stopAudioRecording(foregroundRequested);
			}
		}
		return result;
	}
	
	/**
	 * The same connection object serves both bind and unbind.
	 */
	public final ServiceConnectionImpl serviceConnection = new ServiceConnectionImpl(this, 2);
	
	/**
	 * Each part is cleared only if present, so a repeated call does nothing more. Setting started
	 * to false signals the PCM thread, and the reference is dropped at once.
	 */
	public void stopAudioRecording(final boolean reportStop)
	{
		if (this.bound)
		{
			this.bound = false;
			App.sActivity.getApplicationContext().unbindService(this.serviceConnection);
			this.service = null;
		}
		if (this.recordThread != null)
		{
			this.recordThread.started = false;
			this.recordThread = null;
		}
		if (this.recorder != null)
		{
			try
			{
				// stop can throw RuntimeException; it is ignored so that release still runs.
				this.recorder.stop();
			}
			catch(RuntimeException ex)
			{
			}
			this.recorder.release();
			this.recorder = null;
			if (reportStop)
			{
				// The stop report is posted to the UI thread, and only for a MediaRecorder
				// recording.
				App.sActivity.runOnUiThread(new UiRunnable(1, this));
			}
		}
	}
	
	public static void showPausedNotification(Context context)
	{
		String text = Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED");
		Notification notification = buildNotification(context, text);
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * In foreground mode recording continues: a progress notification is posted (the service goes
	 * foreground with the microphone type on API 30 or higher, plain foreground on 28 or higher,
	 * and a plain notification before that), and true is returned even while no service is bound.
	 * If that throws, foreground mode is dropped and the recording is paused below.
	 */
	public final boolean pauseRecording(Context context)
	{
		if (this.isForeground)
		{
			try
			{
				if (this.service != null)
				{
					Notification notification = buildNotification(context, Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_IN_PROGRESS"));
					if (Build.VERSION.SDK_INT >= 30) {
						this.service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
					}
					else if (Build.VERSION.SDK_INT >= 28) {
						this.service.startForeground(NOTIFICATION_ID, notification);
					}
					else {
						((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
					}
				}
				return true;
			}
			catch(Throwable ex)
			{
				this.isForeground = false;
			}
		}
		if (this.recordThread != null)
		{
			// The PCM thread pauses through its flag.
			this.recordThread.paused = true;
			showPausedNotification(context);
			this.isPaused = true;
			return true;
		}
		if (this.recorder != null)
		{
			if (Build.VERSION.SDK_INT >= 24)
			{
				try
				{
					// pause is invoked by reflection on API 24 or higher; if it fails, false is
					// returned and recording goes on.
					this.recorder.getClass().getDeclaredMethod("pause", new Class[0]).invoke(this.recorder, new Object[0]);
					showPausedNotification(context);
					this.isPaused = true;
					return true;
				}
				catch(Exception ex)
				{
					return false;
				}
			}
			// Below API 24 a MediaRecorder cannot pause, so the recording is stopped and the
			// method returns false.
			this.stopAudioRecording(this.foregroundRequested);
			showPausedNotification(context);
		}
		return false;
	}
	
	/**
	 * In non-foreground mode this cancels the paused notification and undoes a pause. In
	 * foreground mode it only removes the progress notification. A recording stopped by
	 * pauseRecording below API 24 is not restarted.
	 */
	public final void resumeRecording(Context context)
	{
		if (!this.isForeground)
		{
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
			if (this.isPaused)
			{
				if (this.recordThread != null) {
					this.recordThread.paused = false;
				}
				if (this.recorder != null && Build.VERSION.SDK_INT >= 24) {
					try
					{
						// Errors from the reflective resume are ignored, and isPaused is cleared
						// either way.
						this.recorder.getClass().getDeclaredMethod("resume", new Class[0]).invoke(this.recorder, new Object[0]);
					}
					catch(Exception ex)
					{
					}
				}
				this.isPaused = false;
			}
		}
		else if (Build.VERSION.SDK_INT >= 28) {
			if (this.service != null) {
				this.service.stopForeground(true);
			}
		}
		else {
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		}
	}
}
