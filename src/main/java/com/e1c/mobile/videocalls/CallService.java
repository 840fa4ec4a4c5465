/*
 * Manages the audio session and the foreground service for a video call. startCall saves the
 * current system audio mode, microphone mute and speakerphone state. It then takes voice-call
 * focus, switches to communication mode, starts bluetooth routing, watches headset plugs and binds
 * the foreground service. updateCall refreshes the notification text, and endCall undoes each of
 * these steps and restores the saved settings. The started flag on RtcAudioManager means that
 * repeated starts keep the first saved state and that an end without a start restores nothing.
 * Every path gets its context from App.sActivity, so that must be set before any call.
 */
package com.e1c.mobile.videocalls;

import compat.Api23Compat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.app.mobile.App;
import com.app.mobile.CallAudioFocusListener;
import com.app.mobile.BluetoothManager;
import com.app.mobile.HeadsetReceiver;
import com.app.mobile.NotificationChannelHelper;
import com.app.mobile.PushNotificationService;
import com.app.mobile.RtcAudioManager;
import com.app.mobile.ServiceConnectionImpl;
import com.ndu.IE2024timing.R;

public class CallService {

    public ECSVideoCallForegroundService service;
    public final RtcAudioManager audioManager = new RtcAudioManager();
    public final ServiceConnectionImpl serviceConnection = new ServiceConnectionImpl(this, 1);
    public final CallAudioFocusListener focusListener = new CallAudioFocusListener();
    public String notificationText = "";
    /**
     * Points at the active CallService from startCall until endCall clears it.
     */
    public static CallService instance = null;

    public void startCall(String callId, String notificationText) {
        instance = this;
        RtcAudioManager rtcAudioManager = this.audioManager;
        // The saved values are captured only on the first start, so a second startCall before
        // endCall cannot overwrite the state that endCall restores.
        if (!rtcAudioManager.started) {
            AudioManager systemAudioManager = rtcAudioManager.audioManager;
            rtcAudioManager.savedAudioMode = systemAudioManager.getMode();
            rtcAudioManager.savedMicrophoneMute = systemAudioManager.isMicrophoneMute();
            rtcAudioManager.savedSpeakerphoneOn = systemAudioManager.isSpeakerphoneOn();

            // A USB device, wired headset or wired headphones counts as a wired headset
            boolean hasWiredHeadset = false;
            if (Build.VERSION.SDK_INT >= 23) {
                AudioDeviceInfo[] devices = Api23Compat.getAudioDevices(systemAudioManager);
                for (AudioDeviceInfo device : devices) {
                    int type = device.getType();
                    if (type == AudioDeviceInfo.TYPE_USB_DEVICE
                            || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                        hasWiredHeadset = true;
                        break;
                    }
                }
            } else {
                hasWiredHeadset = systemAudioManager.isWiredHeadsetOn();
            }
            rtcAudioManager.wiredHeadsetPlugged = hasWiredHeadset;

            // Focus is requested before the mode switch to MODE_IN_COMMUNICATION, and the
            // microphone is unmuted only when it is currently muted.
            systemAudioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            systemAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (systemAudioManager.isMicrophoneMute()) {
                systemAudioManager.setMicrophoneMute(false);
            }
            rtcAudioManager.currentDevice = 5;
            // From API 31 the bluetooth manager starts only when the permission is granted.
            if (Build.VERSION.SDK_INT < 31 || Api23Compat.checkBluetoothPermission(App.sActivity) == PackageManager.PERMISSION_GRANTED) {
                rtcAudioManager.bluetoothManager.start();
            }
            rtcAudioManager.updateAudioDevice();

            // A HeadsetReceiver is registered for ACTION_HEADSET_PLUG on the application context;
            // endCall unregisters it with that same context.
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
            rtcAudioManager.headsetReceiver = new HeadsetReceiver(0, rtcAudioManager);
            App.sActivity.getApplicationContext().registerReceiver(rtcAudioManager.headsetReceiver, filter);
            rtcAudioManager.started = true;
        }
        // The text is stored before binding, so it is already current when the service starts.
        this.notificationText = notificationText;
        // Binds only while no service is held; BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (service == null) {
            Context context = App.sActivity.getApplicationContext();
            Intent intent = new Intent(context, ECSVideoCallForegroundService.class);
            intent.setPackage(context.getPackageName());
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void updateCall(String callId, String notificationText) {
        // Does nothing when the text is unchanged; notificationText must not be null, because
        // equals is called on it. The new text is stored even without a service, but it is posted
        // only while a service is held.
        if (!notificationText.equals(this.notificationText)) {
            this.notificationText = notificationText;
            if (service != null) {
                Notification notification = buildNotification(App.sActivity.getString(R.string.LOC_ECS_CALL), this.notificationText);
                NotificationManager notificationManager = (NotificationManager) App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting under this fixed id replaces any notification already posted under the
                // same id.
                notificationManager.notify(0x70000002, notification);
            }
        }
    }

    public void endCall(String callId) {
        instance = null;
        RtcAudioManager rtcAudioManager = this.audioManager;
        if (rtcAudioManager.started) {
            // The headset receiver is unregistered first and then cleared, matching the
            // registration made in startCall.
            App.sActivity.getApplicationContext().unregisterReceiver(rtcAudioManager.headsetReceiver);
            rtcAudioManager.headsetReceiver = null;

            BluetoothManager bluetoothManager = rtcAudioManager.bluetoothManager;
            // stop runs whenever an adapter exists; the remaining teardown is then skipped when
            // the state already shows the manager shut down.
            if (bluetoothManager.adapter != null) {
                bluetoothManager.stop();
                // State 6 means the bluetooth manager is already shut down
                if (bluetoothManager.scoState != 6) {
                    App.sActivity.getApplicationContext().unregisterReceiver(bluetoothManager.scoReceiver);
                    bluetoothManager.scoReceiver = null;
                    Log.d("RTCBluetoothManager", "cancelTimer");
                    // Removing timeoutAction from the handler stops a pending timeout from firing
                    // after the call has ended.
                    bluetoothManager.handler.removeCallbacks(bluetoothManager.timeoutAction);
                    BluetoothHeadset headset = bluetoothManager.headset;
                    if (headset != null) {
                        bluetoothManager.adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                        bluetoothManager.headset = null;
                    }
                    bluetoothManager.adapter = null;
                    bluetoothManager.scoState = 6;
                }
            }

            // Restore the audio settings saved when the call started
            boolean savedSpeakerphoneOn = rtcAudioManager.savedSpeakerphoneOn;
            AudioManager systemAudioManager = rtcAudioManager.audioManager;
            // Speakerphone and mute are written only when they differ from the saved values.
            if (systemAudioManager.isSpeakerphoneOn() != savedSpeakerphoneOn) {
                systemAudioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
            }
            boolean savedMicrophoneMute = rtcAudioManager.savedMicrophoneMute;
            if (systemAudioManager.isMicrophoneMute() != savedMicrophoneMute) {
                systemAudioManager.setMicrophoneMute(savedMicrophoneMute);
            }
            // The mode is restored before focus is abandoned, undoing startCall in reverse order.
            systemAudioManager.setMode(rtcAudioManager.savedAudioMode);
            systemAudioManager.abandonAudioFocus(focusListener);
            rtcAudioManager.started = false;
        }
        this.notificationText = "";
        // Unbinds only when a service is held, then clears it so that a later startCall binds
        // again.
        if (service != null) {
            App.sActivity.getApplicationContext().unbindService(serviceConnection);
            service = null;
        }
    }

    /**
     * Builds a silent notification whose tap opens the App activity. It is static, so it needs
     * only App.sActivity and no CallService state.
     */
    public static Notification buildNotification(String title, String notificationText) {
        Context context = App.sActivity.getApplicationContext();
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(notificationText);

        final int SDK_INT = android.os.Build.VERSION.SDK_INT;
        builder.setSound(null, null);

        Intent intent = new Intent(context, App.class);
        // SINGLE_TOP together with CLEAR_TOP reuses an existing App activity and closes any
        // activities above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        // From API 23 the PendingIntent is marked immutable. FLAG_UPDATE_CURRENT refreshes a
        // pending intent that already exists for request code 0.
        if (SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }
        builder.setContentIntent(pendingIntent);

        // From API 26 the helper assigns the call channel; older versions use low priority
        // instead.
        if (SDK_INT >= 26) {
            NotificationChannelHelper.setCallChannel(builder);
        } else {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        PushNotificationService.applyNotificationIcons(context, builder);

        return builder.build();
    }

    /**
     * The speakerphone flag is stored inverted, so true sets hasEarpiece to false; audio routing
     * is then updated to match.
     */
    public void setAudioState(boolean isSpeakerphoneOn) {
        RtcAudioManager rtcAudioManager = this.audioManager;
        rtcAudioManager.hasEarpiece = !isSpeakerphoneOn;
        rtcAudioManager.updateAudioDevice();
    }
}
