/*
 * Checks MultimediaToolsImpl, built with native id 5, which leads every engine call it makes.
 * Under Robolectric, every media source lasts 2 s and the device has a vibrator. Playback
 * completion, App stop and focus loss each report a NativePlayAudioComplete whose second value the
 * tests expect to be the position in seconds. Sound alerts are checked against the vibrator
 * shadow. Text-to-speech is split into chunks, and completion comes once per text. Recording goes
 * to a file or to an engine stream on its own thread, runs in the foreground service when in the
 * background, and is refused during a call.
 */
package com.app.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Playback, sound alerts and vibration, text-to-speech and audio recording of MultimediaToolsImpl. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaToolsTest {
	private ActivityController<App> controller;
	private App app;
	private Vibrator vibrator;
	private MultimediaToolsImpl tools;

	@Before
	public void setUp() throws Exception {
		controller = AppRun.start();
		app = App.sActivity;
		// Every media source plays for 2 s on this device.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Without a vibrator reported, the vibration patterns below would have nothing to check
		// against.
		shadowOf(vibrator).setHasVibrator(true);
		tools = new MultimediaToolsImpl(5);
	}

	@Test
	public void tempFilePlaysToTheEndAndTheAppStopEndsPlayback() {
		// The duration is reported in whole seconds: 2,000 ms gives 2. Both requestTempFilePath
		// calls are expected to name the same file, the one playAudio without a path plays.
		assertEquals(2, tools.getAudioDuration(tools.requestTempFilePath()));
		File played = new File(tools.requestTempFilePath());
		assertTrue(tools.playAudio(0, false));
		assertTrue(tools.audioPlayer.isPlaying());
		// 2,100 ms is past the 2,000 ms media length, so completion fires and reports 2 s. The
		// temp file is then expected to be gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

		assertEquals(Arrays.asList("NativePlayAudioComplete[5, 2]"), Engine.calls("NativePlayAudioComplete"));
		assertFalse(played.exists());

		// The App's stop ends a playback that was not kept.
		tools.playAudio(tools.requestTempFilePath(), 0, false);
		// The third argument false means the playback is not kept, so the App's stop ends it and
		// reports position 0.
		controller.pause().stop();
		assertFalse(tools.audioPlayer.isPlaying());
		assertEquals("NativePlayAudioComplete[5, 0]", Engine.calls("NativePlayAudioComplete").get(1));
	}

	@Test
	public void assetPlaysToTheEndAndReportsItsDuration() {
		// The final true selects an asset. An unknown asset name makes playAudio return false.
		assertEquals(2, tools.getAudioDuration("ringin.wav", true));
		assertTrue(tools.playAudio("ringin.wav", 0, false, true));
		assertTrue(tools.audioPlayer.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(Arrays.asList("NativePlayAudioComplete[5, 2]"), Engine.calls("NativePlayAudioComplete"));
		assertFalse(tools.playAudio("noSuchSound", 0, false, true));
	}

	@Test
	public void keptPlaybackOutlivesTheAppStopAndTransientFocusLossReportsThePosition() {
		// Kept playback, with the third argument true, must still be playing after the App stops.
		tools.playAudio(tools.requestTempFilePath(), 0, true);
		controller.pause().stop();
		assertTrue(tools.audioPlayer.isPlaying());

		// A new playback first stops the kept one.
		tools.playAudio(tools.requestTempFilePath(), 1, false);
		AppRun.idle();
		assertEquals(Arrays.asList("NativePlayAudioComplete[5, 0]"), Engine.calls("NativePlayAudioComplete"));
		tools.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(tools.audioPlayer.isPlaying());
		assertEquals("NativePlayAudioComplete[5, 1]", Engine.calls("NativePlayAudioComplete").get(1));
	}

	@Test
	public void soundAlertPlaysAndVibratesAndVibroLasts400ms() {
		// The pattern is 0 ms delay, 100 on, 50 off, 100 on, and it must reach the vibrator
		// unchanged. playVibro uses a fixed 400 ms instead.
		long[] pattern = {0, 100, 50, 100};
		assertTrue(tools.playSoundAlert("defaultSoundAlert", pattern, false));
		assertTrue(tools.soundAlertPlayer.isPlaying());
		assertArrayEquals(pattern, shadowOf(vibrator).getPattern());

		tools.playVibro();
		assertEquals(400, shadowOf(vibrator).getMilliseconds());
		assertFalse(tools.playSoundAlert("noSuchSound", pattern, false));
	}

	@Test
	public void textIsSpokenInSentenceChunksOfAtMost300CharsThenComplete() {
		tools.initTts();
		ShadowTextToSpeech tts = shadowOf(tools.tts);
		// The shadow does not call onInit by itself, so the test calls it to emit
		// NativeTtsInitialized.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Arrays.asList("NativeTtsInitialized[5]"), Engine.calls("NativeTtsInitialized"));
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		assertTrue(tools.isTextPlaybackSupported("en-US"));

		// The long sentence is "Then" plus ten 6-character and sixty 7-character words, 484
		// characters in all. Being over 300, it is expected to split in two, which gives four
		// chunks with the first and last sentences. Joined, the chunks must give back the full
		// text.
		StringBuilder longSentence = new StringBuilder("Then");
		for (int i = 0; i < 70; i++)
			longSentence.append(" word").append(i);
		String text = "Hello there. " + longSentence + ". Bye now.";
		assertTrue(tools.playText(text, "en_US", 1.0, 1.0, false));
		// Chunks complete through queued callbacks, so the looper is idled up to ten times until
		// completion is reported.
		for (int i = 0; i < 10 && Engine.calls("NativeOnPlayTextComplete").isEmpty(); i++)
			AppRun.idle();

		List<String> spoken = tts.getSpokenTextList();
		assertEquals(4, spoken.size());
		assertEquals("Hello there. ", spoken.get(0));
		assertEquals(text, String.join("", spoken));
		for (String chunk : spoken)
			assertTrue(chunk.length() <= 300);
		assertEquals(1, Engine.calls("NativeOnPlayTextComplete").size());

		// Empty text has nothing to speak and completes at once.
		assertTrue(tools.playText("", "en_US", 1.0, 1.0, false));
		assertEquals(2, Engine.calls("NativeOnPlayTextComplete").size());
	}

	@Test
	public void recordingToAFileOrToTheEngineStreamAndNotDuringACall() throws Exception {
		String path = new File(app.getCacheDir(), "rec.m4a").getPath();
		// A return of 0 means recording started. A recording during a call returns 6 instead.
		assertEquals(0, tools.startAudioRecording(path, 0, true, 44100, 64000, false, false));
		assertNotNull(tools.recorder);
		tools.stopAudioRecording(true);
		assertEquals(Arrays.asList("NativeOnStopAudioRecording[5]"), Engine.calls("NativeOnStopAudioRecording"));

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The engine stub returns this stream for native id 5 when the recorder opens its stream.
		Engine.data.put("NativeOpenAudioRecordStream:5", stream);
		assertEquals(0, tools.startAudioRecording(null, 1, false, 8000, 0, false, false));
		AudioRecorder recorder = tools.recordThread;
		// The record thread fills the stream on its own, so the test waits up to 5 s for the first
		// bytes before stopping and joining.
		long end = System.currentTimeMillis() + 5000;
		while (stream.size() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		tools.stopAudioRecording(false);
		recorder.join(2000);
		assertFalse(recorder.isAlive());
		assertTrue(stream.size() > 0);

		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
		assertEquals(6, tools.startAudioRecording(path, 0, false, 44100, 64000, false, false));
	}

	@Test
	public void backgroundRecordingGoesForegroundWhenTheAppPauses() {
		AudioForegroundService service = Robolectric.setupService(AudioForegroundService.class);
		shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, AudioForegroundService.class),
				service.onBind(null));
		String path = new File(app.getCacheDir(), "back.m4a").getPath();
		// The last two true flags make the recording bind AudioForegroundService. Pausing must
		// post its notification, and stopping must leave exactly one unbound connection.
		assertEquals(0, tools.startAudioRecording(path, 0, false, 44100, 64000, true, true));
		AppRun.idle();
		assertSame(service, tools.service);

		controller.pause();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		tools.stopAudioRecording(false);
		assertEquals(1, shadowOf(app.getApplication()).getUnboundServiceConnections().size());
	}
}
