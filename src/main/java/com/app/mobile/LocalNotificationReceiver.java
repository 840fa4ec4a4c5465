package com.app.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires a local notification scheduled by PushNotificationService.addLocalNotification: it is
 * handled as one due now (shown, or handed to the engine while App is in the foreground).
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing string extras are passed on as null and a missing badge as 0, so partly filled
		// intents still go through.
		PushNotificationService.addLocalNotification(context, intent.getStringExtra("text"), intent.getStringExtra("title"),
				intent.getStringExtra("data"), intent.getStringExtra("base"), 0, 0, intent.getStringExtra("sound"),
				intent.getIntExtra("badge", 0));
	}
}
