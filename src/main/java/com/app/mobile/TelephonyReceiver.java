/*
 * Dispatches broadcasts by the receiver's mode. Sent-SMS results continue a send to several
 * numbers, and the parts of an incoming SMS are joined and passed on with the owner's native
 * handle. Call broadcasts create, schedule or cancel CallRecord entries in the static
 * TelephonyToolsImpl.activeRequests list: a record is created on ringing or an outgoing dial,
 * scheduled when a ringing call is answered, and every record is cancelled on idle.
 */
package com.app.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

/**
 * Runtime receiver of one TelephonyToolsImpl. Mode 0: SMS_SENT, sends to the next number. Mode 1:
 * SMS_RECEIVED, hands the message to native code. Mode 2: NEW_OUTGOING_CALL and PHONE_STATE, keeps
 * the call records.
 */
class TelephonyReceiver extends BroadcastReceiver {
    public final TelephonyToolsImpl owner;
    public final int mode;

    TelephonyReceiver(TelephonyToolsImpl owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mode == 0) {
            // The index, text and number list travel in the intent itself, so this receiver keeps
            // no state between sends.
            TelephonyToolsImpl.sendSmsParts(intent.getIntExtra("SMS_INDEX", 0), intent.getStringExtra("SMS_TEXT"),
                    intent.getStringArrayExtra("SMS_NUMBERS"));
        } else if (mode == 1) {
            // A long message arrives in several parts; their bodies are joined in order, while the
            // sender and timestamp come from the first part.
            SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (parts == null || parts.length == 0 || parts[0] == null)
                return;
            StringBuilder body = new StringBuilder();
            for (SmsMessage part : parts)
                body.append(part.getMessageBody());
            TelephonyToolsImpl.onSmsReceived(owner.nativeHandle, parts[0].getOriginatingAddress(),
                    parts[0].getTimestampMillis(), body.toString());
        } else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // an outgoing call: state 2 until it ends
            CallRecord record = new CallRecord(owner, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER), 2, 1);
            TelephonyToolsImpl.activeRequests.add(record);
            record.save();
        } else {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                // Incoming records start in state 0; the OFFHOOK branch below uses that state to
                // find the calls that were answered.
                CallRecord record = new CallRecord(owner, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER), 0, 0);
                TelephonyToolsImpl.activeRequests.add(record);
                record.save();
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                // a ringing call was answered
                for (Object o : TelephonyToolsImpl.activeRequests.toArray())
                    if (((CallRecord) o).state == 0)
                        TelephonyToolsImpl.scheduleRequest((CallRecord) o, System.currentTimeMillis());
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                // The loop runs over a copy from toArray, so it stays valid even if cancelRequest
                // changes activeRequests.
                for (Object o : TelephonyToolsImpl.activeRequests.toArray())
                    TelephonyToolsImpl.cancelRequest((CallRecord) o);
            }
        }
    }
}
