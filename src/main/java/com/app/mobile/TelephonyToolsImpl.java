/*
 * Sends SMS, places calls and composes messages through the platform, and files attachment data to
 * disk. sendMessage either opens a system app chooser or sends directly through SmsManager, one
 * recipient per step, chaining steps through a SMS_SENT broadcast. Each instance is bound to a
 * native handle and can register receivers for sent SMS, incoming SMS and call state.
 * onSmsReceived and onPhoneStateChanged pass the events on to native code with that handle. Call
 * records are tracked in a static list shared by every instance.
 */
package com.app.mobile;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

class TelephonyToolsImpl {
    /**
     * Each instance is added by the constructor and removed by unregisterReceivers when its native
     * handle is cleared.
     */
    public static final Vector instances = new Vector();
    /**
     * Call records currently being followed. Static and shared, so clearing it from any instance
     * affects all of them.
     */
    public static final ArrayList activeRequests = new ArrayList();
    public TelephonyReceiver smsReceiveReceiver;
    public TelephonyReceiver smsOutReceiver;
    public TelephonyReceiver callStateReceiver;
    public Handler callStateHandler;
    public final CallStateTimeout callStateTimeout = new CallStateTimeout(0, this);
    public long nativeHandle;

    private static native void NativeOnSmsReceive(long handle, String sender, String message, long timestamp);

    private static native void NativePhoneStateChanged(long handle, String number, long timestamp, int state,
            int previousState);

    /**
     * Returns false on any failure. This includes an empty numbers array, since index 0 is then
     * not the last index and numbers[0] throws.
     */
    public static boolean sendSmsParts(int index, String text, String[] numbers) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> messages = smsManager.divideMessage(text);
            if (index != numbers.length - 1) {
                // the next number is sent once the last part to this one is reported as sent
                Intent smsSentIntent = new Intent("SMS_SENT");
                smsSentIntent.putExtra("SMS_NUMBERS", numbers);
                smsSentIntent.putExtra("SMS_TEXT", text);
                smsSentIntent.putExtra("SMS_INDEX", index + 1);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching broadcast (same
                // request code 0), so the newest numbers, text and index are carried.
                int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : 0;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(App.sActivity, 0, smsSentIntent, flags);
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
                // Only the last part gets the sent intent, so one broadcast fires per recipient.
                // For example, three parts give [null, null, pendingIntent].
                for (int i = 0; i < messages.size(); ++i) {
                    if (i == messages.size() - 1) {
                        sentIntents.add(pendingIntent);
                        continue;
                    }
                    sentIntents.add(null);
                }
                smsManager.sendMultipartTextMessage(numbers[index], null, messages, sentIntents, null);
                return true;
            }
            smsManager.sendMultipartTextMessage(numbers[index], null, messages, null, null);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * States move 0 to 3 (also setting type 2), 1 to 3 and 2 to 4. Any other state is saved
     * unchanged. The record is then dropped from activeRequests, and its callId is zeroed.
     */
    public static void cancelRequest(CallRecord callRecord) {
        if (callRecord.state == 0) {
            callRecord.state = 3;
            callRecord.type = 2;
        } else if (callRecord.state == 1) {
            callRecord.state = 3;
        } else if (callRecord.state == 2) {
            callRecord.state = 4;
        }
        callRecord.save();
        activeRequests.remove(callRecord);
        callRecord.callId = 0L;
    }

    /**
     * With more than one active request, a StartupTask is posted after 200 ms and the state is
     * left as is. new Handler() binds to the calling thread's Looper, so this must run on a thread
     * that has one. Otherwise the record is moved to state 1 and saved, unless it is already in
     * state 1.
     */
    public static void scheduleRequest(CallRecord callRecord, long currentTime) {
        callRecord.lastCheck = currentTime;
        if (activeRequests.size() > 1) {
            new Handler().postDelayed(new StartupTask(callRecord.owner, callRecord, 1), 200L);
        } else {
            if (callRecord.state == 1) {
                return;
            }
            callRecord.state = 1;
            callRecord.save();
        }
    }

    public static void onPhoneStateChanged(long instance, String number, long timestamp, int state,
            int previousState) {
        TelephonyToolsImpl.NativePhoneStateChanged(instance, number, timestamp, state, previousState);
    }

    /**
     * The native side takes the message before the timestamp, the reverse of this method's order.
     */
    public static void onSmsReceived(long instance, String sender, long timestamp, String message) {
        TelephonyToolsImpl.NativeOnSmsReceive(instance, sender, message, timestamp);
    }

    /**
     * The file is named by the current time in milliseconds, plus the extension the platform maps
     * from the MIME type. For example, image/png gives attachments/<millis>.png, and an unknown
     * type gets no extension. Returns null on IOException.
     */
    public static String createFileFromBinaryData(byte[] bytes, String type) {
        try {
            String directory = Utils.getExchangeDirectory() + "/attachments/";
            new File(directory).mkdirs();
            String fullPath = directory + new Date().getTime();
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (extension != null && !extension.isEmpty()) {
                fullPath = fullPath + "." + extension;
            }
            File file = new File(fullPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(bytes);
            } finally {
                stream.close();
            }
            return file.getAbsolutePath();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Does nothing without telephony support. CALL starts the call directly and DIAL only opens
     * the dialer. The number is used as an encoded path, so it is not escaped.
     */
    public static void dialNumber(String number, boolean call) {
        if (TelephonyToolsImpl.supportTelephony()) {
            Intent intent = new Intent(call ? "android.intent.action.CALL" : "android.intent.action.DIAL");
            Uri uri = new Uri.Builder().scheme("tel").encodedPath(number).build();
            intent.setData(uri);
            App.sActivity.startActivity(intent);
        }
    }

    public static boolean sendMessage(String[] numbers, String body, String[] attachments,
            boolean useSystemApp) {
        // An empty attachments array counts as none, so the plain SENDTO route is used.
        boolean hasAttachments = attachments != null && attachments.length != 0;
        if (useSystemApp) {
            // Numbers are joined with semicolons, for example {"1","2"} gives "1;2". An empty
            // array gives an empty target.
            String target = "";
            for (int i = 0; i < numbers.length; ++i) {
                target = target + numbers[i];
                if (i == numbers.length - 1)
                    continue;
                target = target + ";";
            }
            Intent intent = hasAttachments
                    ? new Intent("android.intent.action.SEND_MULTIPLE")
                    : new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + target));
            if (hasAttachments) {
                intent.putExtra("address", target);
                intent.putExtra("sms_body", body);
                ArrayList<Uri> uris = new ArrayList<>();
                // attachments hold pairs of file path and MIME type
                for (int i = 0; i < attachments.length / 2; ++i) {
                    String filePath = attachments[i * 2];
                    if (filePath == null) {
                        continue;
                    }
                    File file = new File(filePath);
                    if (!file.exists() || !file.canRead())
                        continue;
                    Uri fileUri = ExFileProvider.resolveUri(App.sActivity, file.getAbsolutePath());
                    uris.add(fileUri);
                    intent.setType(attachments[i * 2 + 1]);
                }
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.putExtra("sms_body", body);
            }
            Intent chooser = Intent.createChooser(intent, null);
            try {
                App.sActivity.startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // Returns true even when no activity can take the chooser. Only the direct send route
            // reports failure.
            return true;
        }
        return TelephonyToolsImpl.sendSmsParts(0, body, numbers);
    }

    public static boolean supportTelephony() {
        if (App.sActivity == null) {
            return false;
        }
        // "phone" is the telephony service. PHONE_TYPE_NONE means the device has no phone radio,
        // which counts as unsupported.
        TelephonyManager telephonyManager = (TelephonyManager) App.sActivity.getSystemService("phone");
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Unregister errors, such as for a receiver that was never registered, are swallowed. The
     * handle is cleared and the instance removed only once, even if this is called again.
     */
    public void unregisterReceivers() {
        if (this.smsOutReceiver != null) {
            try {
                App.sActivity.unregisterReceiver(this.smsOutReceiver);
            } catch (Exception e) {
            }
            this.smsOutReceiver = null;
        }
        this.unregisterSMSReceiveListener();
        this.unregisterCallStateListeners();
        if (this.nativeHandle != 0L) {
            this.nativeHandle = 0L;
            instances.remove(this);
        }
    }

    public TelephonyToolsImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        instances.add(this);
    }

    /**
     * Each part is set up only while its field is null, so repeated calls do not register twice.
     * The handler posts callStateTimeout once, 1 s after registration.
     */
    public void registerCallStateListeners() {
        App activity = App.sActivity;
        if (this.callStateReceiver == null) {
            this.callStateReceiver = new TelephonyReceiver(this, 2);
            IntentFilter intentFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
            intentFilter.addAction("android.intent.action.PHONE_STATE");
            intentFilter.setPriority(999);
            if (Build.VERSION.SDK_INT >= 33) {
                NotificationChannelHelper.registerReceiver(activity, this.callStateReceiver, intentFilter);
            } else {
                activity.registerReceiver(this.callStateReceiver, intentFilter);
            }
        }
        if (this.callStateHandler == null) {
            this.callStateHandler = new Handler(Looper.getMainLooper());
            this.callStateHandler.postDelayed(this.callStateTimeout, 1000L);
        }
    }

    public void registerSMSOutListener() {
        if (this.smsOutReceiver == null) {
            this.smsOutReceiver = new TelephonyReceiver(this, 0);
            IntentFilter intentFilter = new IntentFilter("SMS_SENT");
            intentFilter.setPriority(999);
            if (Build.VERSION.SDK_INT >= 33) {
                NotificationChannelHelper.registerReceiver(App.sActivity, this.smsOutReceiver, intentFilter);
            } else {
                App.sActivity.registerReceiver(this.smsOutReceiver, intentFilter);
            }
        }
    }

    public void registerSMSReceiveListener() {
        if (this.smsReceiveReceiver == null) {
            this.smsReceiveReceiver = new TelephonyReceiver(this, 1);
            IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            intentFilter.setPriority(999);
            if (Build.VERSION.SDK_INT >= 33) {
                NotificationChannelHelper.registerReceiver(App.sActivity, this.smsReceiveReceiver, intentFilter);
            } else {
                App.sActivity.registerReceiver(this.smsReceiveReceiver, intentFilter);
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops a pending callStateTimeout. The static activeRequests
     * list is emptied for every instance.
     */
    public void unregisterCallStateListeners() {
        if (this.callStateReceiver != null) {
            try {
                App.sActivity.unregisterReceiver(this.callStateReceiver);
            } catch (Exception e) {
            }
            this.callStateReceiver = null;
        }
        if (this.callStateHandler != null) {
            this.callStateHandler.removeCallbacksAndMessages(null);
            this.callStateHandler = null;
        }
        activeRequests.clear();
    }

    public void unregisterSMSReceiveListener() {
        if (this.smsReceiveReceiver != null) {
            try {
                App.sActivity.unregisterReceiver(this.smsReceiveReceiver);
            } catch (Exception e) {
            }
            this.smsReceiveReceiver = null;
        }
    }
}
