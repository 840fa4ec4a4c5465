/*
 * Schedules and shows local notifications and manages the Android notification channels they use.
 * addLocalNotification does one of three things: it arms an AlarmManager broadcast to
 * LocalNotificationReceiver for a future fire time, it hands the notification to native code when
 * the app's activity is active, or it builds the notification at once through showNotification.
 * Channel ids come from getChannelId and are remapped through the "notifications"
 * SharedPreferences file. That file also holds the request-code counter "lastid", the channel
 * setup version and the boolean settings written by setECSSetting. getOrCreateChannel rebuilds a
 * channel under a fresh id when its name, sound or vibration no longer match, and the cancel
 * methods replay request codes up to "lastid" or match the JSON "data" extra of shown
 * notifications.
 */
package com.app.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.ndu.IE2024timing.R;

import common.EnumUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.Random;

import notification.NotificationTypes;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService {

	/**
	 * Returns null on success or when context, text or base is missing, and returns the
	 * exception's localized message if any later step throws. fireTime is compared with the
	 * current wall-clock time in milliseconds, while repeatInterval is taken in seconds and
	 * multiplied by 1000 before it reaches AlarmManager.
	 */
	public static String addLocalNotification(Context context, String text, String title, String param, String base, long fireTime, long repeatInterval, String Sound, int number){
		if (context == null)
			return null;
		try {
			// mKey becomes the notification id in showNotification; nextFloat in [0,1) is scaled
			// by Integer.MAX_VALUE and then 1 is added, so for example 0.5 gives 1073741825.
			int mKey = (int)(new Random(System.currentTimeMillis()).nextFloat()*(float)Integer.MAX_VALUE) + 1;
			
			if (text == null || text.isEmpty())
				return null;
			if (base == null || base.isEmpty())
				return null;
			
			Calendar calendar = Calendar.getInstance();
			long unixTime = calendar.getTimeInMillis();
			
			SharedPreferences mPreferences = context.getSharedPreferences("notifications", android.content.Context.MODE_PRIVATE);
			// Every call increments and stores "lastid" before branching, so each scheduled alarm
			// gets its own PendingIntent request code; commit writes synchronously, so the next
			// call reads the new value. cancelLocalNotifications uses this counter to find the
			// alarms again.
			int intentRequestCode = mPreferences.getInt("lastid", 0) + 1;
			SharedPreferences.Editor mEditor = mPreferences.edit();
			mEditor.putInt("lastid", intentRequestCode);
			mEditor.commit();
			
			// Only a time strictly after now schedules an alarm; a time equal to or before now is
			// delivered at once.
			if (fireTime > unixTime){
								
				Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
				notificationIntent.putExtra("text", text);
				notificationIntent.putExtra("base", base);
				if (param != null)
					if (!param.isEmpty())
						notificationIntent.putExtra("data", param);
				if (title != null)
					if (!title.isEmpty())
						notificationIntent.putExtra("title", title);
				notificationIntent.putExtra("sound", Sound);	
				notificationIntent.putExtra("badge", number);

				// With an explicit package and receiver class, the broadcast is delivered only
				// inside this app.
				notificationIntent.setPackage(context.getPackageName());

				// Below API 23 the flags stay 0; from API 23 FLAG_UPDATE_CURRENT replaces the
				// extras of an existing PendingIntent with the same request code, and
				// FLAG_IMMUTABLE supplies the mutability flag that newer Android versions require.
				int flag = 0;
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					flag = PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE;
				}

				PendingIntent contentIntent = PendingIntent.getBroadcast(context, intentRequestCode, notificationIntent, flag);
				
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// A positive repeatInterval such as 60 repeats the alarm every 60000 ms; zero or a
				// negative value sets a one-shot alarm.
				if (repeatInterval > 0)
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, fireTime, repeatInterval * 1000, contentIntent);
				else
					alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, contentIntent);
				
			} else {
				// With the activity active, the notification goes straight to native processing
				// and no system notification is posted.
				if(App.sActivity != null && App.sActivity.active)
				{
					NativeProcessNotification(base, text, title, param, true, false);
				}
				else
				{
					Intent LaunchIntent = new Intent(context, App.class);
					// SINGLE_TOP makes a tapped notification reuse an existing top instance of the
					// activity instead of stacking a new one.
					LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
					// storeIntentNotification requires the "local" extra before it forwards these
					// extras to native code.
					LaunchIntent.putExtra("local", true);
					LaunchIntent.putExtra("text", text);
					LaunchIntent.putExtra("base", base);
					if (param != null)
						if (!param.isEmpty())
								LaunchIntent.putExtra("data", param);
					if (title != null)
						if (!title.isEmpty())
								LaunchIntent.putExtra("title", title);
					LaunchIntent.putExtra("sound", Sound);	
					LaunchIntent.putExtra("badge", number);
					
					int flag = 0;
					if (android.os.Build.VERSION.SDK_INT >= 23) {
						flag = PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE;
					}
					
					PendingIntent contentIntent = PendingIntent.getActivity(context, intentRequestCode, LaunchIntent, flag);
					showNotification(context, text, title, Sound, number, base, contentIntent, mKey, param);
				}
			}
			
		} catch (Exception e) {
			return e.getLocalizedMessage();
		}
		
		return null;
	}
		
	/**
	 * Uses drawables named "pushlargeicon" and "pushsmallicon" when the app package has them.
	 * getIdentifier returns 0 when a drawable is absent, so the large icon is then skipped and the
	 * small icon falls back to R.drawable.icon.
	 */
	public static void applyNotificationIcons(Context context, Notification.Builder builder) {
		int largeIconID = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
		if (largeIconID != 0) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconID));
		}

		int smallIconID = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
		if (smallIconID == 0)
			smallIconID = R.drawable.icon;

		builder.setSmallIcon(smallIconID);
	}

	/**
	 * Builds and posts one notification under id mKey. On API 26 and up the sound comes from the
	 * channel chosen by Sound, and below that it is set on the builder itself. After posting, a
	 * partial wake lock is held for 5 seconds.
	 */
	public static void showNotification(Context context, String text, String title, String Sound, int number, String base, PendingIntent contentIntent, int mKey, String param) {
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
		Notification.Builder notificationBuilder = null;
		
		// Channel setup runs before the lookup below so that the lookup can find the channels it
		// creates.
		if ((android.os.Build.VERSION.SDK_INT >= 26)){						
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				SharedPreferences settings = context.getSharedPreferences("notifications", android.content.Context.MODE_PRIVATE);
				// Every channel type (1 default, 2 messages, 3 calls) is built once while the
				// stored version is below 18. Raising both 18s forces another pass on the next
				// notification.
				if (settings.getFloat("notificationchannelversion", 0) < 18.0F) {
					int[] channelTypes = EnumUtils.values(3);
					for (int channelIndex : channelTypes) {
						getOrCreateChannel(context, manager, channelIndex, "default");
					}

					SharedPreferences.Editor mEditor = settings.edit();
					mEditor.putFloat("notificationchannelversion", 18.0F);
					mEditor.commit();
				}
			}
				
			SharedPreferences settings = context.getSharedPreferences("notifications", android.content.Context.MODE_PRIVATE);
				
			String plainChannelId = getChannelId(1, Sound);
			// The preference maps the plain channel id to the current versioned id written by
			// getOrCreateChannel; when there is no mapping, the plain id itself is looked up.
			NotificationChannel channel = manager.getNotificationChannel(settings.getString(plainChannelId, plainChannelId));
			if (channel == null) {				
				channel = getOrCreateChannel(context, manager, 1, Sound);
			}
			
            notificationBuilder = NotificationChannelHelper.newNotificationBuilder(context, channel.getId());
		}else{
			notificationBuilder = new Notification.Builder(context);
			// Below API 26, vibration and lights are on by default. A non-empty Sound adds either
			// the full defaults for "default" or a custom sound, plus high priority; a null or
			// empty Sound leaves the notification without sound.
			notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);
			if (Sound != null && !Sound.isEmpty()) {
				if(Sound.compareTo("default") == 0) {
					notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
				} else {
					notificationBuilder.setSound(getSoundUri(context, 1, Sound));
				}
				notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
			}
		}
		
		Notification.BigTextStyle style = new Notification.BigTextStyle();
		applyNotificationIcons(context, notificationBuilder);

		if(title != null) {
			style.setBigContentTitle(title);
			notificationBuilder.setContentTitle(title);
		}
		style.bigText(text);
		notificationBuilder.setContentText(text);
		
		if (contentIntent != null)
			notificationBuilder.setContentIntent(contentIntent);
		if (number > 0 )
			notificationBuilder.setNumber(number);

		
    	notificationBuilder.setStyle(style);
    	notificationBuilder.setAutoCancel(true);
    	notificationBuilder.setTicker(text);
    	notificationBuilder.setShowWhen(true);
		
		// cancelNotifications and cancelNotificationsWithCheck read these extras back from the
		// active notifications.
		if (android.os.Build.VERSION.SDK_INT >= 23){
			Bundle extras = new Bundle();
			if (param != null && !param.isEmpty())
				extras.putString("data", param);
			if (base != null)
				extras.putString("base", base);
			
			notificationBuilder.setExtras(extras);
	    	
			// Keep at most 48 of the currently shown notifications
			try {
			StatusBarNotification[] statusbarNotifications = manager.getActiveNotifications();

			// Cancels entries from the start of the array; with 50 active notifications it cancels
			// indices 0 and 1, and with 48 or fewer the loop does not run.
			for (int i = 0; i < (statusbarNotifications.length - 48); i++) {
				manager.cancel(statusbarNotifications[i].getTag(),statusbarNotifications[i].getId());
			}
			
			} catch (Exception e ) {
			}
			
		}
		
			
		manager.notify(mKey, notificationBuilder.build());
		try{
		PowerManager syspowermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    PowerManager.WakeLock wakeLock = syspowermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
	    // Acquiring with a timeout lets the lock release itself after 5000 ms, so no release call
	    // follows; any failure here, such as a missing wake-lock permission, is ignored.
	    wakeLock.acquire(5000);		
		}catch (Exception e) {
		}
	}

	/**
	 * Returns the channel for notificationType and sound name s, creating it when absent. The
	 * expected name, sound, audio attributes and vibration are compared with the existing channel,
	 * and any mismatch leads to delete-and-recreate.
	 */
	public static NotificationChannel getOrCreateChannel(Context context, NotificationManager manager, int notificationType, String s) {
		SharedPreferences prefs = context.getSharedPreferences("notifications", android.content.Context.MODE_PRIVATE);
		String channelId = getChannelId(notificationType, s);
		String savedChannelId = prefs.getString(channelId, channelId);
		NotificationChannel existingChannel = manager.getNotificationChannel(savedChannelId);

		Uri existingUri = null;
		AudioAttributes existingAudioAttributes = null;
		long[] existingVibrationPattern = null;

		// Starts from the default name and then keeps the existing channel's name, so a renamed
		// type-1 channel does not count as changed; types 2 and 3 override the name below.
		String newName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);
		if (existingChannel != null) {
			newName = existingChannel.getName().toString();
			existingUri = existingChannel.getSound();
			existingAudioAttributes = existingChannel.getAudioAttributes();
			existingVibrationPattern = existingChannel.getVibrationPattern();
		}

		Uri newUri = getSoundUri(context, notificationType, s);
		AudioAttributes newAudioAttributes = null;
		if (newUri != null) {
			newAudioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();
		}

		long[] newVibrationPattern = existingVibrationPattern;
		// Type 3 gets a fixed pattern that alternates a 500 ms pause with 1000 ms of vibration,
		// five times. Other types keep the existing pattern, which is null for a new channel.
		if (notificationType == 2) {
			newName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
		} else if (notificationType == 3) {
			newName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
			newVibrationPattern = new long[] {500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
		}

		if (existingChannel == null) {
			NotificationChannel newChannel = buildChannel(savedChannelId, newName, newUri, newAudioAttributes, newVibrationPattern);

			manager.createNotificationChannel(newChannel);
			return newChannel;
		} else {
			boolean changed = false;
			if (!Objects.equals(existingChannel.getName().toString(), newName)) {
				changed = true;
			}

			// Sound is compared only for other types, because getSoundUri gives types 2 and 3 a
			// fixed platform sound.
			if (notificationType != 2 && notificationType != 3) {
				if (!Objects.equals(existingUri, newUri) ||
						!Objects.equals(existingAudioAttributes, newAudioAttributes)) {
					changed = true;
				}
			}

			if (!Arrays.equals(existingVibrationPattern, newVibrationPattern)) {
				changed = true;
			}

			if (changed) {
				// Channel settings cannot be changed, so the channel is recreated under a new id
				manager.deleteNotificationChannel(savedChannelId);

				channelId = getChannelId(notificationType, s);

				// The new id is the plain id plus "_v_" and a time-seeded random number. The plain
				// id is then mapped to it in preferences, so later lookups here and in
				// showNotification find the current channel; apply writes in the background, but
				// the in-memory preferences show the value at once.
				channelId = channelId + "_v_" + ((int) (new Random(System.currentTimeMillis()).nextFloat() * Integer.MAX_VALUE) + 1);

				SharedPreferences.Editor mEditor = prefs.edit();
				mEditor.putString(getChannelId(notificationType, s), channelId);
				mEditor.apply();

				NotificationChannel newChannel = buildChannel(channelId, newName, newUri, newAudioAttributes, newVibrationPattern);

				manager.createNotificationChannel(newChannel);
				return newChannel;
			} else {
				return existingChannel;
			}
		}
	}

	// AudioChannelName or SoundFileName
	public static String getChannelId(int mNotificationType, String AudioChannelName){
		// Types 2 and 3 ignore the sound name. Other types give a silent id for null, the plain
		// type id for "default", and otherwise the plain id plus "_" and the name, e.g. type 1
		// with "bell.mp3" gives the type-1 id followed by "_bell.mp3".
		String name = "1c_mobile_channel_" + NotificationTypes.getTypeName(mNotificationType).toLowerCase();
		if (mNotificationType == 2 || mNotificationType == 3) {
			return name;
		}

		if (AudioChannelName == null) {
			return "1c_mobile_channel_silent";
		}

		if (AudioChannelName.compareTo("default") == 0) {
			return name;
		} else {
			return name + "_" + AudioChannelName;
		}
	}

	/**
	 * Types 2 and 3 map to fixed files under platform_sounds, served by the app's ".soundasset"
	 * content provider. Other types get the system default notification sound for "default", a
	 * file under sounds for any other name, and null, meaning no sound, for null.
	 */
	public static Uri getSoundUri(Context context, int mNotificationType, String SoundURL) {

		if (mNotificationType == 2) {
			return Uri.parse("content://" + context.getPackageName() + ".soundasset" + "/platform_sounds/" + "newMessage.wav.mp3");
		}

		if (mNotificationType == 3) {
			return Uri.parse("content://" + context.getPackageName() + ".soundasset" + "/platform_sounds/" + "ringin.wav.mp3");
		}

		if (SoundURL != null) {
			if (SoundURL.compareTo("default") == 0) {
				return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				return Uri.parse("content://" + context.getPackageName() + ".soundasset" + "/sounds/" + SoundURL);
			}
		}

		return null;
	}
	
	/**
	 * Audio attributes are filled in when only a sound is given, since setSound takes both. A null
	 * pattern leaves the vibration pattern unset before vibration is enabled.
	 */
	public static NotificationChannel buildChannel(String channelId, String name, Uri savedUri, AudioAttributes savedAudioAttributes, long[] newVibrationPattern){
		NotificationChannel channel = NotificationChannelHelper.createChannel(channelId, name);

		if (savedUri != null && savedAudioAttributes == null) {
			savedAudioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();
		}

		channel.setSound(savedUri, savedAudioAttributes);
		if (newVibrationPattern != null) {
			channel.setVibrationPattern(newVibrationPattern);
		}
		NotificationChannelHelper.enableChannelVibration(channel);

		return channel;
	}
	
	/**
	 * Forwards the notification extras of a launch intent to native storage. It stops without
	 * storing when the extras or text are missing, or when "local" is absent, which is how intents
	 * built by addLocalNotification are recognized; title, base and data default to empty strings.
	 */
	public static void storeIntentNotification(Intent intent){
		if (intent == null)
			return;
		
		Bundle b = intent.getExtras();
		if (b == null || b.isEmpty())
			return;

		String text = b.getString("text"); 
		if (text == null || text.isEmpty())
			return;
		
		String title = b.getString("title", "");
		String base = b.getString("base", "");
		String data = b.getString("data", "");

		if (b.get("local") == null)
			return;
		
		boolean local = b.getBoolean("local");
		
		NativeStoreNotification(base, text, title, data, local);
	}

	public static native void NativeStoreNotification(String base, String text, String title,String param, boolean local);
	public static native boolean NativeCheckNotification(String data, String base);
	public static native void NativeProcessNotification(String base, String text, String title,String param, boolean local, boolean toast);
    public static native void NativeFake();
	
	/**
	 * Replays each request code from 0 up to the stored "lastid" with an identical intent, so each
	 * one matches a PendingIntent made by addLocalNotification, and cancels both the alarm and the
	 * PendingIntent. The counter is removed first, so numbering restarts at 1 with the next
	 * scheduled notification.
	 */
	public static void cancelLocalNotifications(Context context){
		if (context == null)
			return;
		Intent notifIntent = new Intent(context, LocalNotificationReceiver.class);
		notifIntent.setPackage(context.getPackageName());
		SharedPreferences mPreferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
		int intentRequestCode = mPreferences.getInt("lastid", 0);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		mEditor.remove("lastid");
		mEditor.commit();
		AlarmManager manager = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
		for(int i = 0; i <= intentRequestCode; i++){			
			int flag = 0;
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				flag = PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE;
			}
			
			PendingIntent intent = PendingIntent.getBroadcast(context, i, notifIntent, flag);
			manager.cancel(intent);
			intent.cancel();
		}
	}

	
	/**
	 * Dismisses each active notification whose "data" extra parses as a JSON object whose key
	 * holds value as a string; notifications with no data or with unparsable JSON are skipped.
	 * Below API 23, where getActiveNotifications is unavailable, the method does nothing.
	 */
	public static void cancelNotifications(Context context, String key, String value){
		if(context == null)
			return;
		if (android.os.Build.VERSION.SDK_INT < 23)
			return;
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		StatusBarNotification[] statusbarNotifications = manager.getActiveNotifications();

		for (int i = 0; i < statusbarNotifications.length; i++) {
			Notification n = statusbarNotifications[i].getNotification();
			Bundle extras = n.extras;
			
			String data = extras.getString("data");
			if (data == null)
				continue;
			
			JSONObject notifData;
			try {
				notifData = new JSONObject(data);
				if (notifData.has(key))
					if (notifData.getString(key).equals(value))
						manager.cancel(statusbarNotifications[i].getId());
			} catch (JSONException e) {
				continue;
			}				
		}
	}

	/**
	 * Walks the active notifications the same way as cancelNotifications, but native code decides
	 * each match from the key's value and the notification's "base" extra.
	 */
	public static void cancelNotificationsWithCheck(Context context, String key){
		if(context == null)
			return;
		if (android.os.Build.VERSION.SDK_INT < 23)
			return;
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		StatusBarNotification[] statusbarNotifications = manager.getActiveNotifications();

		for (int i = 0; i < statusbarNotifications.length; i++) {
			Notification n = statusbarNotifications[i].getNotification();
			Bundle extras = n.extras;
			
			String data = extras.getString("data");			
			String base = extras.getString("base", "");			
			if (data == null)
				continue;
			
			JSONObject notifData;
			try {
				notifData = new JSONObject(data);
				if (notifData.has(key))
					if (NativeCheckNotification(notifData.getString(key), base))
						manager.cancel(statusbarNotifications[i].getId());
			} catch (JSONException e) {
				continue;
			}				
		}
	}

	/**
	 * Codes 0 to 3 each select one boolean key; any other code writes nothing and still commits
	 * the empty edit. App.sActivity must be set before this is called.
	 */
	public static void setECSSetting(int code, boolean newValue) {
		SharedPreferences.Editor mSettings = App.sActivity.getApplicationContext().getSharedPreferences("notifications", Context.MODE_PRIVATE).edit();
		String key = null;
		switch (code) {
		case 0 :
			key = "ecsntfsound";
			break;
		case 1:
			key = "ecsntfvibro";
			break;
		case 2:
			key = "ecsvideosound";
			break;
		case 3:
			key = "ecsvideovibro";
			break;
		}
		if(key != null) {
			mSettings.putBoolean(key, newValue);
		}
		mSettings.commit();
	}
}
