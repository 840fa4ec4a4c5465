/*
 * Tests CallService and its audio and Bluetooth handling against Robolectric's audio, Bluetooth
 * and notification shadows, and tests screen sharing through the JSON messages of RTCProcessImpl.
 * setUp launches App, grants BLUETOOTH_CONNECT and registers the binder of a built
 * ECSVideoCallForegroundService, so that a bind to that component reaches this controller's
 * instance. Each test changes state by sending broadcasts or advancing the main looper's clock. It
 * then reads fields of the call, its audio manager and its Bluetooth manager directly. Every call
 * ends with endCall, which also checks or tidies up its receivers.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.e1c.mobile.videocalls.CallService;
import com.e1c.mobile.videocalls.ECSVideoCallForegroundService;
import com.e1c.mobile.videocalls.RTCProcessImpl;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;

/** Call audio with its foreground service and Bluetooth headset, screen sharing. */
@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
	/**
	 * Fresh per test: set in setUp from the launched App's application context.
	 */
	Application app;
	AudioManager audio;
	ShadowAudioManager shadowAudio;
	ServiceController<ECSVideoCallForegroundService> service;

	@Before
	public void setUp() throws Exception {
		AppRun.start();
		app = (Application) App.sActivity.getApplicationContext();
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		shadowAudio = shadowOf(audio);
		service = Robolectric.buildService(ECSVideoCallForegroundService.class);
		// Maps the service component to the binder from onBind(null), so the call's bindService
		// connects to service.get(); service.create() later runs its onCreate.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ECSVideoCallForegroundService.class),
				service.get().onBind(null));
	}

	/**
	 * Runs every task posted to the main looper that is due now.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android connects the headset profile after getProfileProxy has returned (Robolectric calls back inside it). */
	CallService startCallWithHeadset() {
		// The headset must be registered on the default adapter before startCall, because the call
		// asks that adapter for its profile proxy.
		BluetoothHeadset headset = headsetWithDevice();
		CallService call = new CallService();
		call.startCall("1", "");
		// The listener is called by hand after startCall returns, which gives the order Android
		// uses.
		call.audioManager.bluetoothManager.profileListener.onServiceConnected(BluetoothProfile.HEADSET, headset);
		idle();
		return call;
	}

	BluetoothHeadset headsetWithDevice() {
		// The test marks SCO as available off call and puts one connected device into the headset
		// proxy that the default adapter hands out for HEADSET.
		shadowAudio.setIsBluetoothScoAvailableOffCall(true);
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
		return headset;
	}

	@Test
	public void callAudioAndNotificationAreSetUpAndRestored() {
		// The microphone is muted first so the test can see it unmuted during the call and muted
		// again after endCall.
		audio.setMicrophoneMute(true);
		CallService call = new CallService();
		call.startCall("7", "Calling Bob");
		// The service is created after startCall, and the idle lets the bind and the foreground
		// notification finish before the asserts.
		service.create();
		idle();
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertFalse(audio.isMicrophoneMute());
		// Audio focus is requested with the call's own focusListener, and at the end the same
		// listener must be the one abandoned.
		assertSame(call.focusListener, shadowAudio.getLastAudioFocusRequest().listener);
		assertTrue(audio.isSpeakerphoneOn());
		assertSame(service.get(), call.service);
		Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Calling Bob", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("1c_mobile_call_channel", shown.getChannelId());

		// Turning the speaker off sets currentDevice to 3. A headset plug broadcast with state 1
		// then switches it to 2 once the looper delivers it.
		call.setAudioState(false);
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(3, call.audioManager.currentDevice);
		app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertEquals(2, call.audioManager.currentDevice);

		call.updateCall("7", "Talking to Bob");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The updated text is read back from the NotificationManager shadow under the
		// notification's id.
		assertEquals("Talking to Bob", shadowOf(notifications).getNotification(1879048194).extras.getString(Notification.EXTRA_TEXT));

		// endCall puts back the normal mode and the earlier mute, and turns the speaker off. It
		// also gives up focus, clears both the service and the static instance, and unregisters
		// the plug receiver.
		call.endCall("7");
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertTrue(audio.isMicrophoneMute());
		assertFalse(audio.isSpeakerphoneOn());
		assertSame(call.focusListener, shadowAudio.getLastAbandonedAudioFocusListener());
		assertNull(call.service);
		assertNull(CallService.instance);
		assertFalse(hasReceiver(AudioManager.ACTION_HEADSET_PLUG));
	}

	/**
	 * Checks whether any receiver still registered on the application listens for the action; the
	 * tests use it to prove that endCall unregisters.
	 */
	boolean hasReceiver(String action) {
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.intentFilter.hasAction(action)) return true;
		return false;
	}

	@Test
	public void bluetoothHeadsetTakesTheCall() {
		CallService call = startCallWithHeadset();
		BluetoothManager bt = call.audioManager.bluetoothManager;
		// Right after start, SCO is on and scoState is 3. An audio-connected broadcast moves it to
		// 5 and routes to device 4 with the speaker off, and endCall leaves it at 6 with SCO off.
		assertEquals(3, bt.scoState);
		assertTrue(audio.isBluetoothScoOn());
		app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE,
				BluetoothHeadset.STATE_AUDIO_CONNECTED));
		idle();
		assertEquals(5, bt.scoState);
		assertEquals(4, call.audioManager.currentDevice);
		assertFalse(audio.isSpeakerphoneOn());
		call.endCall("1");
		assertFalse(audio.isBluetoothScoOn());
		assertEquals(6, bt.scoState);
		assertFalse(hasReceiver(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
	}

	@Test
	public void scoIsTriedTwiceWithFourSecondTimeouts() {
		CallService call = startCallWithHeadset();
		BluetoothManager bt = call.audioManager.bluetoothManager;
		// The first SCO attempt counts as retry 1. After 3999 ms it is still waiting in state 3,
		// and exactly 1 ms later the 4000 ms timeout starts attempt 2.
		assertEquals(1, bt.retries);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
		assertEquals(3, bt.scoState);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(2, bt.retries);
		assertEquals(3, bt.scoState);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// the second timeout gives up: the headset stays available, the speaker is used
		assertEquals(2, bt.retries);
		assertEquals(2, bt.scoState);
		assertFalse(audio.isBluetoothScoOn());
		assertEquals(1, call.audioManager.currentDevice);
		call.endCall("1");
	}

	/** The engine's thread sends startScreenSharing; the user grants the capture (request 9000). */
	static void startSharing(RTCProcessImpl rtc) throws Exception {
		// sendMessage runs on its own thread because the consent request only appears while the
		// test keeps idling the main looper; join then waits up to 5 s for sendMessage to return.
		Thread engine = new Thread(() -> rtc.sendMessage("{\"type\":\"startScreenSharing\"}"));
		engine.start();
		ShadowActivity activity = shadowOf(App.sActivity);
		ShadowActivity.IntentForResult consent = null;
		// The test polls up to 500 times with a 10 ms sleep, about 5 s in all, until the capture
		// consent activity has been started.
		for (int i = 0; i < 500 && consent == null; i++) {
			idle();
			consent = activity.getNextStartedActivityForResult();
			Thread.sleep(10);
		}
		assertNotNull(consent);
		assertEquals(9000, consent.requestCode);
		Intent grant = new Intent("granted");
		// RESULT_OK with a data intent grants the capture.
		activity.receiveResult(consent.intent, Activity.RESULT_OK, grant);
		engine.join(5000);
	}

	@Test
	public void screenSharingAsksConsentAndRunsTheCapturer() throws Exception {
		RTCProcessImpl rtc = new RTCProcessImpl();
		// A screen stream for peer 3 is made first and answered with onNewMediaStream before
		// sharing starts.
		rtc.sendMessage("{\"type\":\"makeScreenStream\",\"peerId\":3}");
		assertEquals("onNewMediaStream", new JSONObject(rtc.receiveMessage()).getString("type"));
		startSharing(rtc);
		JSONObject started = new JSONObject(rtc.receiveMessage());
		assertEquals("onLocalScreenSharing", started.getString("type"));
		assertTrue(started.getBoolean("enabled"));
		assertNotNull(rtc.controller.capturerManager.capturer);
		// The capture width equals the display width in pixels.
		assertEquals(App.sActivity.getResources().getDisplayMetrics().widthPixels, rtc.controller.capturerManager.captureSize.width);
		rtc.sendMessage("{\"type\":\"stopScreenSharing\"}");
		JSONObject stopped = new JSONObject(rtc.receiveMessage());
		assertEquals("onLocalScreenSharing", stopped.getString("type"));
		assertFalse(stopped.getBoolean("enabled"));
		assertNull(rtc.controller.capturerManager.capturer);
		// a stats tick after the stop with the display turned does not touch the gone capturer
		shadowOf(App.sActivity.getWindowManager().getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_90);
		// Nothing is asserted here; the step passes as long as the stats message does not throw
		// after the capturer is gone.
		rtc.sendMessage("{\"type\":\"updatePeersStats\"}");
	}
}
