/*
 * Exercises PushNotificationService's local notifications against shadowed notification, alarm and
 * clock services. A fire time of 0 shows a notification at once, a later time schedules an alarm
 * whose firing shows it, and a repeat sets the alarm interval; when App is in front the engine
 * receives them instead. Channels are chosen by type and sound, created on first use, and
 * recreated under a new id when their settings change, with that id kept in shared preferences.
 * Notifications are cancelled by a data key and value, or by asking the engine about each one.
 */
package com.app.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;

import engine.Engine;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Local notifications. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
	Context context;
	NotificationManager manager;
	/**
	 * Shadows used to read back posted notifications and scheduled alarms.
	 */
	ShadowNotificationManager notifications;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		// With no activity set App is not in front, so notifications are posted rather than handed
		// to the engine.
		App.sActivity = null;
		Engine.reset();
		context = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/** Notifications are posted with a fresh id per millisecond, as the code says. */
	String add(String text, String data, long fireTime, long repeat, String sound) {
		// Without this step, two adds in the same millisecond would share an id and the second
		// would replace the first.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		// The final argument 2 shows up as the notification's number.
		return PushNotificationService.addLocalNotification(context, text, "Title " + text, data, "base1", fireTime, repeat,
				sound, 2);
	}

	/**
	 * Matches on EXTRA_TEXT and returns null when nothing matches, which tests use to show a
	 * cancellation.
	 */
	static Notification find(ShadowNotificationManager notifications, String text) {
		for (Notification n : notifications.getAllNotifications())
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return n;
		return null;
	}

	@Test
	public void notificationsAreShownScheduledFiredTappedAndCancelled() throws Exception {
		// Fire time 0 shows it at once, and the sound "default" picks the default channel.
		assertNull(add("Now", "{\"id\":\"7\"}", 0, 0, "default"));
		Notification now = find(notifications, "Now");
		assertEquals("Title Now", now.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("1c_mobile_channel_default", now.getChannelId());
		assertEquals(2, now.number);
		// Tapping opens App with the local flag and the notification's data as extras.
		Intent tap = shadowOf(now.contentIntent).getSavedIntent();
		assertEquals(App.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("local", false));
		assertEquals("{\"id\":\"7\"}", tap.getStringExtra("data"));

		long at = System.currentTimeMillis() + 60000;
		// A future fire time posts nothing yet and schedules an alarm for exactly that time.
		assertNull(add("Later", null, at, 0, null));
		assertNull(find(notifications, "Later"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at, alarm.triggerAtTime);
		alarms.fireAlarm(alarm);
		// Running the looper lets the fired alarm post the notification; a null sound picks the
		// silent channel.
		AppRun.idle();
		Notification later = find(notifications, "Later");
		assertEquals("Title Later", later.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("1c_mobile_channel_silent", later.getChannelId());

		assertNull(add("Daily", null, at, 86400, "default"));
		// A repeat given in seconds, 86400, becomes an interval of 86400000 ms.
		assertEquals(86400000L, alarms.peekNextScheduledAlarm().interval);
		// This removes every scheduled alarm but leaves shown notifications, as the Later check
		// afterwards shows.
		PushNotificationService.cancelLocalNotifications(context);
		assertEquals(Collections.emptyList(), alarms.getScheduledAlarms());

		// Cancels only notifications whose data has id equal to "7".
		PushNotificationService.cancelNotifications(context, "id", "7");
		assertNull(find(notifications, "Now"));
		assertNotNull(find(notifications, "Later"));
	}

	@Test
	public void inTheForegroundTheEngineGetsTheNotification() throws Exception {
		App app = AppRun.start().get();
		// Drops calls made during startup so only the two notifications are compared.
		Engine.calls.clear();
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		assertNull(PushNotificationService.addLocalNotification(app, "Hi", "T", "p", "b", 0, 0, null, 0));
		// an alarm that fires while App is in front is handed over the same way
		long at = System.currentTimeMillis() + 60000;
		assertNull(PushNotificationService.addLocalNotification(app, "Alarm", null, null, "b", at, 0, null, 0));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		AppRun.idle();
		assertEquals(Arrays.asList("NativeProcessNotification[b, Hi, T, p, true, false]",
				"NativeProcessNotification[b, Alarm, null, null, true, false]"), Engine.calls("NativeProcessNotification"));
		// Neither is posted as a system notification while App is in front.
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void belowAndroid8TheDefaultSoundIsKept() {
		int sdk = Build.VERSION.SDK_INT;
		// Fakes API 25 for this call only; finally restores the real level for later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		try {
			PushNotificationService.showNotification(context, "Old", "T", "default", 0, "b", null, 5, null);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// Below Android 8 the default sound keeps Notification.DEFAULT_ALL.
		assertEquals(Notification.DEFAULT_ALL, find(notifications, "Old").defaults);
	}

	@Test
	public void eachTypeHasItsChannelAndChangedChannelsAreRecreated() {
		assertNull(add("First", null, 0, 0, "beep.mp3"));
		// A sound file name gives its own channel, whose id ends in the name and whose sound is
		// served from a sounds path.
		assertEquals("1c_mobile_channel_default_beep.mp3", find(notifications, "First").getChannelId());
		NotificationChannel def = manager.getNotificationChannel("1c_mobile_channel_default");
		NotificationChannel messages = manager.getNotificationChannel("1c_mobile_channel_messages");
		NotificationChannel calls = manager.getNotificationChannel("1c_mobile_channel_calls");
		assertEquals("Notifications", def.getName());
		assertEquals("Messages", messages.getName());
		assertEquals(Uri.parse("content://com.ndu.IE2024timing.soundasset/platform_sounds/newMessage.wav.mp3"),
				messages.getSound());
		assertEquals("Calls", calls.getName());
		assertArrayEquals(new long[] {500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000}, calls.getVibrationPattern());
		assertEquals(Uri.parse("content://com.ndu.IE2024timing.soundasset/sounds/beep.mp3"),
				manager.getNotificationChannel("1c_mobile_channel_default_beep.mp3").getSound());

		// an unchanged channel is kept; one whose name differs is recreated under a new id
		assertEquals(calls, PushNotificationService.getOrCreateChannel(context, manager, 3, null));
		// Replacing the messages channel with one named "Old" makes its settings differ, so type 2
		// deletes it and creates one under a _v_ id, saved in preferences under the base id.
		manager.createNotificationChannel(new NotificationChannel("1c_mobile_channel_messages", "Old", 4));
		NotificationChannel renamed = PushNotificationService.getOrCreateChannel(context, manager, 2, null);
		assertTrue(renamed.getId().startsWith("1c_mobile_channel_messages_v_"));
		assertEquals("Messages", renamed.getName());
		assertNull(manager.getNotificationChannel("1c_mobile_channel_messages"));
		assertEquals(renamed.getId(), context.getSharedPreferences("notifications", Context.MODE_PRIVATE)
				.getString("1c_mobile_channel_messages", null));
	}

	@Test
	public void cancelWithCheckAsksTheEngine() {
		// C's data is not JSON, so only A and B are checked with their k values; only "a" is
		// answered true in Engine.data, so only A is cancelled.
		add("A", "{\"k\":\"a\"}", 0, 0, null);
		add("B", "{\"k\":\"b\"}", 0, 0, null);
		add("C", "not json", 0, 0, null);
		Engine.data.put("NativeCheckNotification:a", true);
		PushNotificationService.cancelNotificationsWithCheck(context, "k");
		assertNull(find(notifications, "A"));
		assertNotNull(find(notifications, "B"));
		assertNotNull(find(notifications, "C"));
		assertEquals(2, Engine.calls("NativeCheckNotification").size());
		assertTrue(Engine.calls.contains("NativeCheckNotification[a, base1]"));
	}

	@Test
	public void soundsAreServedFromTheAssets() throws Exception {
		// (not closed: closing a descriptor needs java.io opened to Robolectric on this JVM)
		AssetFileDescriptor fd = context.getContentResolver()
				.openAssetFileDescriptor(PushNotificationService.getSoundUri(context, 3, null), "r");
		// The type 3 sound is read through the content resolver; its length and first two bytes
		// are checked.
		assertEquals(3336, fd.getLength());
		byte[] head = new byte[2];
		assertEquals(2, fd.createInputStream().read(head));
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFB}, head);
		// Type 1 without a sound has no sound URI.
		assertEquals(null, PushNotificationService.getSoundUri(context, 1, null));
		// For type 2, the sound name is not appended to the channel id.
		assertFalse(PushNotificationService.getChannelId(2, "x").endsWith("x"));
	}
}
