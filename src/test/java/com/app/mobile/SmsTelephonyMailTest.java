/*
 * Checks that the SMS and MMS log, telephony and mail helpers turn their Android inputs into the
 * calls the engine records, read back through Engine.calls. Each test builds its input through
 * Robolectric: provider rows, shadowed SmsManager and TelephonyManager state, or broadcasts sent
 * from App.sActivity. Broadcasts and posted work only run once AppRun.idle drains the main looper.
 * TelephonyToolsImpl keeps static state (activeRequests, instances) that outlives a single test,
 * so setUp resets part of it.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import devices.SmsMmsProviderStandIn;
import engine.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

/** SMS/MMS log (SMSLogImpl), telephony (TelephonyToolsImpl and its receivers) and mail (MailToolsImpl). */
@RunWith(RobolectricTestRunner.class)
public class SmsTelephonyMailTest {
	/** An SMS-DELIVER PDU from "12345" with the 7-bit text "hello". */
	static final String PDU = "000405812143F500004221312143050005E8329BFD06";

	/**
	 * Runs before every test: AppRun.start brings up App.sActivity, and activeRequests is static,
	 * so a call left open by one test would otherwise change the previous states the next test
	 * reports.
	 */
	@Before
	public void setUp() throws Exception {
		AppRun.start();
		TelephonyToolsImpl.activeRequests.clear();
	}

	/**
	 * Takes pairs as key, value, key, value. Each value is stored through String.valueOf, so 1000
	 * goes in as "1000". An odd number of arguments throws ArrayIndexOutOfBoundsException when
	 * pairs[i + 1] is read.
	 */
	private static void insert(String uri, Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		App.sActivity.getContentResolver().insert(Uri.parse(uri), v);
	}

	@Test
	public void smsAndMmsLogReachTheEngine() throws Exception {
		// The same provider class serves both the sms and mms authorities. Clearing it first
		// leaves the rows inserted below as the only ones present.
		SmsMmsProviderStandIn.clear();
		Robolectric.setupContentProvider(SmsMmsProviderStandIn.class, "sms");
		Robolectric.setupContentProvider(SmsMmsProviderStandIn.class, "mms");
		// Two inbox rows (type 1) and one sent row (type 2). The query below filters on type=1, so
		// "+222" must not appear.
		insert("content://sms", "address", "+111", "date", 1000, "date_sent", 900, "body", "first", "type", 1, "read", 1);
		insert("content://sms", "address", "+222", "date", 3000, "date_sent", 2900, "body", "mine", "type", 2, "read", 1);
		insert("content://sms", "address", "+333", "date", 2000, "date_sent", 1900, "body", "second", "type", 1, "read", 0);
		// The single MMS row is taken to get id 1: its address and parts are inserted under that
		// id (mms/1/addr, mid 1).
		insert("content://mms", "date", 5000, "date_sent", 4900, "msg_box", 1, "read", 0);
		insert("content://mms/1/addr", "address", "+444");
		insert("content://mms/part", "mid", 1, "ct", "text/plain", "text", "see photo");
		// A five-byte file; both image parts point to it, so each attachment is expected with size
		// 5.
		File image = File.createTempFile("part", ".png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			out.write(new byte[] {1, 2, 3, 4, 5});
		}
		insert("content://mms/part", "mid", 1, "ct", "image/png", "_data", image.getPath());
		// A part with no "ct" column must still be reported, with a null type.
		insert("content://mms/part", "mid", 1, "_data", image.getPath());

		// The result is newest first by date: +333 at 2000 comes before +111 at 1000. The last
		// argument follows the read column, 0 for +333 and 1 for +111.
		SMSLogImpl.doFindQuery("type=1", 7);
		assertEquals("[addRecordToResult[7, +333, 2000, 1900, second, 0, 0], addRecordToResult[7, +111, 1000, 900, first, 0, 1]]",
				Engine.calls("addRecordToResult").toString());
		SMSLogImpl.findAllMMS(8);
		assertEquals("[addMMSRecord[8, 1, [+444], 5000, 4900, see photo, 0, 0]]", Engine.calls("addMMSRecord").toString());
		// the engine asks for the attachments by the id it was given (a part without a type is handed over as well)
		Method load = SMSLogImpl.class.getDeclaredMethod("loadAttachments", String.class, long.class);
		load.setAccessible(true);
		load.invoke(null, "1", 8L);
		assertEquals("[addMMSAttachment[8, image/png, 5], addMMSAttachment[8, null, 5]]",
				Engine.calls("addMMSAttachment").toString());
	}

	@Test
	public void sendsToEachNumberInTurnOrThroughTheSystemApp() throws Exception {
		// Handle 55 identifies this instance. registerSMSOutListener must run before sending: the
		// sent PendingIntent it listens for is what moves sending on to the next number.
		TelephonyToolsImpl tools = new TelephonyToolsImpl(55);
		tools.registerSMSOutListener();
		// With the last argument false, only "+1" is sent at first, as a multipart text.
		assertTrue(TelephonyToolsImpl.sendMessage(new String[] {"+1", "+2"}, "hi", null, false));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextMultipartParams first = sms.getLastSentMultipartTextMessageParams();
		assertEquals("+1", first.getDestinationAddress());
		// Firing the last sent intent of the first message and idling lets the listener send to
		// "+2".
		PendingIntent sent = first.getSentIntents().get(first.getSentIntents().size() - 1);
		sent.send();
		AppRun.idle();
		ShadowSmsManager.TextMultipartParams second = sms.getLastSentMultipartTextMessageParams();
		assertEquals("+2", second.getDestinationAddress());
		assertEquals("[hi]", second.getParts().toString());
		// The last recipient is expected to go out without sent intents, so nothing chains after
		// it.
		assertNull(second.getSentIntents());

		ShadowActivity activity = shadowOf(App.sActivity);
		activity.clearNextStartedActivities();
		// With the last argument true, the test expects a started activity that wraps, in
		// EXTRA_INTENT, a SENDTO intent addressed to every number joined with ";".
		assertTrue(TelephonyToolsImpl.sendMessage(new String[] {"+1", "+2"}, "hi", null, true));
		Intent sendTo = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
		assertEquals("smsto:+1;+2", sendTo.getDataString());
		assertEquals("hi", sendTo.getStringExtra("sms_body"));

		// The helper writes the bytes to a file and returns its path. The attachment is passed as
		// a path and MIME type pair.
		File file = new File(TelephonyToolsImpl.createFileFromBinaryData(new byte[] {9, 9}, "image/png"));
		TelephonyToolsImpl.sendMessage(new String[] {"+1"}, "pic", new String[] {file.getPath(), "image/png"}, true);
		Intent multiple = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> streams = multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The attachment must come back as a content: URI that the content resolver can open and
		// read, here 2 bytes.
		assertEquals("content", streams.get(0).getScheme());
		assertEquals(2, App.sActivity.getContentResolver().openInputStream(streams.get(0)).readAllBytes().length);
	}

	@Test
	public void dialsOnlyWithATelephonyRadio() {
		ShadowActivity activity = shadowOf(App.sActivity);
		TelephonyManager tm = App.sActivity.getSystemService(TelephonyManager.class);
		// With PHONE_TYPE_NONE nothing may start. Once the type is GSM, true starts ACTION_CALL
		// and false starts ACTION_DIAL.
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		activity.clearNextStartedActivities();
		TelephonyToolsImpl.dialNumber("+123", true);
		assertNull(activity.getNextStartedActivity());
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		TelephonyToolsImpl.dialNumber("+123", true);
		Intent call = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// the number goes into the path as given ("tel:/+123")
		assertEquals("/+123", call.getData().getPath());
		TelephonyToolsImpl.dialNumber("+123", false);
		assertEquals(Intent.ACTION_DIAL, activity.getNextStartedActivity().getAction());
	}

	@Test
	public void incomingSmsReachesTheEngine() {
		// Handle 56 is the first argument of every NativeOnSmsReceive call. The receiver only
		// exists after registerSMSReceiveListener.
		TelephonyToolsImpl tools = new TelephonyToolsImpl(56);
		tools.registerSMSReceiveListener();
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {hex(PDU)});
		intent.putExtra("format", "3gpp");
		App.sActivity.sendBroadcast(intent);
		AppRun.idle();
		String received = Engine.calls("NativeOnSmsReceive").get(0);
		// Only the handle, sender and text are checked; the arguments after them are not.
		assertTrue(received, received.startsWith("NativeOnSmsReceive[56, 12345, hello, "));
	}

	/**
	 * Puts both the incoming-number and outgoing-number extras, so one helper can build
	 * PHONE_STATE and NEW_OUTGOING_CALL broadcasts. The state is null for the outgoing action.
	 */
	private static void phone(String action, String state, String number) {
		Intent intent = new Intent(action);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		App.sActivity.sendBroadcast(intent);
		AppRun.idle();
	}

	@Test
	public void callStatesAreReportedWithTheirPreviousState() {
		TelephonyToolsImpl tools = new TelephonyToolsImpl(57);
		tools.registerCallStateListeners();
		String state = TelephonyManager.ACTION_PHONE_STATE_CHANGED;
		phone(state, TelephonyManager.EXTRA_STATE_RINGING, "+7");
		phone(state, TelephonyManager.EXTRA_STATE_OFFHOOK, "+7");
		phone(state, TelephonyManager.EXTRA_STATE_IDLE, null);
		phone(state, TelephonyManager.EXTRA_STATE_RINGING, "+8");
		phone(state, TelephonyManager.EXTRA_STATE_IDLE, null);
		phone(Intent.ACTION_NEW_OUTGOING_CALL, null, "+9");
		phone(state, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		phone(state, TelephonyManager.EXTRA_STATE_IDLE, null);
		// The third argument is a state code and the fourth the previous one, -1 when a call
		// starts. For example, +8 ringing then going idle gives 0,-1 then 3,0. Idle broadcasts
		// carry no number, yet the call's number is reported. The OFFHOOK after the outgoing +9
		// adds no entry.
		assertEquals("[NativePhoneStateChanged[57, +7, 0, -1], NativePhoneStateChanged[57, +7, 1, 0], "
				+ "NativePhoneStateChanged[57, +7, 3, 1], NativePhoneStateChanged[57, +8, 0, -1], "
				+ "NativePhoneStateChanged[57, +8, 3, 0], NativePhoneStateChanged[57, +9, 2, -1], "
				+ "NativePhoneStateChanged[57, +9, 4, 2]]", Engine.calls("NativePhoneStateChanged").toString());
		// Once every call has gone idle, no request may remain open.
		assertTrue(TelephonyToolsImpl.activeRequests.isEmpty());
		// unregisterReceivers must also drop the instance from the static instances collection.
		tools.unregisterReceivers();
		assertTrue(!TelephonyToolsImpl.instances.contains(tools));
	}

	@Test
	public void mailOpensTheMailAppWithReadableAttachments() throws Exception {
		// Writes the bytes to a file named report.txt and returns its path for use as an
		// attachment.
		String path = MailToolsImpl.createFileFromBinaryData("report".getBytes(), "report.txt", "text/plain");
		// sendEmail runs on its own thread. The test expects it to return only after the activity
		// result is delivered, so calling it here would block the test.
		Thread sender = new Thread(() -> MailToolsImpl.sendEmail(new String[] {"a@example.org", "b@example.org"},
				new String[0], new String[0], "Subject", "Body", "", new String[] {path}, "Send"));
		sender.start();
		ShadowActivity activity = shadowOf(App.sActivity);
		ShadowActivity.IntentForResult started = null;
		// Polls for up to about 5 s (500 × 10 ms), idling the main looper each time so that work
		// posted from the sender thread can start the activity.
		for (int i = 0; i < 500 && started == null; i++) {
			AppRun.idle();
			started = activity.getNextStartedActivityForResult();
			Thread.sleep(10);
		}
		assertNotNull(started);
		Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		// Besides the two recipients, the send intent is expected to carry a selector whose data
		// is "mailto:".
		assertEquals("mailto:", send.getSelector().getDataString());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("report", new String(App.sActivity.getContentResolver().openInputStream(streams.get(0)).readAllBytes()));
		// Delivering RESULT_OK is what lets sendEmail return; the join then allows up to 5 s for
		// the thread to end.
		activity.receiveResult(started.intent, Activity.RESULT_OK, null);
		sender.join(5000);
		assertTrue(!sender.isAlive());
	}

	/**
	 * Turns each pair of hex digits into one byte, e.g. "E8" into (byte) 232, which is -24. A
	 * trailing odd digit is dropped because the length is halved with integer division.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
