/*
 * Static wrappers around platform notification, vibration, job, content-query and receiver calls.
 * Three fixed channel ids each have a create method and a setter that puts the same id on a
 * Notification.Builder, while createChannel builds a high-importance channel for any id and name.
 * Both receiver helpers register with RECEIVER_NOT_EXPORTED.
 */
package com.app.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;

public abstract class NotificationChannelHelper {
    /**
     * Uses the Bundle form of ContentResolver.query with no cancellation signal.
     */
    public static Cursor queryContent(ContentResolver contentResolver, Uri uri, String[] projection, Bundle queryArgs) {
        return contentResolver.query(uri, projection, queryArgs, null);
    }
    public static NotificationChannel createCallChannel() {
        // The id must match setCallChannel exactly.
        return new NotificationChannel("1c_mobile_call_channel", "ECS Calls Service Channel", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setCallChannel(Notification.Builder builder) {
        builder.setChannelId("1c_mobile_call_channel");
    }

    public static NotificationChannel createAudioChannel() {
        // The id must match setAudioChannel.
        return new NotificationChannel("1c_mobile_audio_channel", "Northwind Audio Channel", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setAudioChannel(Notification.Builder builder) {
        builder.setChannelId("1c_mobile_audio_channel");
    }

    /**
     * Unlike the fixed channels, takes any id and name and always uses high importance.
     */
    public static NotificationChannel createChannel(String id, CharSequence name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * channelId should name a channel already created, since on API 26 and later a notification on
     * an unknown channel is not shown.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void disableChannelVibration(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(false);
    }

    public static void enableChannelVibration(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(true);
    }

    public static VibrationEffect createOneShotVibration() {
        // 400 ms at the device's default amplitude.
        return VibrationEffect.createOneShot(400L, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /**
     * Default importance; the id must match setLocationChannel.
     */
    public static NotificationChannel createLocationChannel() {
        return new NotificationChannel("1c_mobile_location_channel", "Northwind Location Channel", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setLocationChannel(Notification.Builder builder) {
        builder.setChannelId("1c_mobile_location_channel");
    }
    /**
     * When required is true the job waits until the battery is not low; requireStorageNotLow does
     * the same for storage.
     */
    public static void requireBatteryNotLow(JobInfo.Builder builder, boolean required) {
        builder.setRequiresBatteryNotLow(required);
    }

    public static void requireStorageNotLow(JobInfo.Builder builder, boolean required) {
        builder.setRequiresStorageNotLow(required);
    }

    public static void registerStateReceiver(App app, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // Only this app can deliver broadcasts to the receiver.
        app.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Same registration flag as registerStateReceiver, for a TelephonyReceiver.
     */
    public static void registerReceiver(App app, TelephonyReceiver systemEventReceiver, IntentFilter intentFilter) {
        app.registerReceiver(systemEventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
}
