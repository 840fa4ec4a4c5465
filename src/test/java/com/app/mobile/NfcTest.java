/*
 * Checks NFC NDEF support with NfcNdefTagManager and NdefTag. Active scanning shows a popup and
 * enables the adapter for the App. An NDEF-discovered intent makes the last scanned tag available
 * and reports its capacity. Reads, writes and locking run on NdefTag's executor and report results
 * that carry each request's id. A second test checks that NdefMessageBuilder output is read back
 * by NdefMessageParser.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.widget.TextView;

import com.e1c.mobile.nfc.ndef.NdefMessageBuilder;
import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.records.InternalTextRecordNdef;
import com.ndu.IE2024timing.R;

import devices.ShadowNdef;
import engine.Engine;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/** NFC NDEF scanning, reading, writing and locking (NfcNdefTagManager, NdefTag) with the tag I/O stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
	private ActivityController<App> app;

	@Before
	public void setUp() throws Exception {
		// Set before AppRun.start, so NFC hardware already exists when the App starts.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		app = AppRun.start();
		shadowOf(App.sActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcNdefTagManager.adapter).setEnabled(true);
	}

	/**
	 * Builds a mock type 2 NDEF tag that is read-write with a 64-byte capacity. ShadowNdef gets
	 * the same message and size, so reads and writes work against the same content.
	 */
	private static Tag tag(byte id, NdefMessage message) {
		Bundle extras = new Bundle();
		extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 64);
		extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
		Tag tag = Tag.createMockTag(new byte[] {id}, new int[] {6}, new Bundle[] {extras}, 1L);
		ShadowNdef.put(tag, message, 64);
		return tag;
	}

	/**
	 * Queues an empty task and waits on it. The test relies on it running after every NdefTag
	 * operation submitted before it.
	 */
	private static void drain() throws Exception {
		NdefTag.executor.submit(() -> { }).get();
	}

	@Test
	public void scanReadWriteLockAndCancel() throws Exception {
		assertTrue(NfcNdefTagManager.activeScanningSupported());
		NfcNdefTagManager.setNativeObject(77);
		NfcNdefTagManager.startActiveScanning("Hold the tag");
		assertSame(App.sActivity, shadowOf(NfcNdefTagManager.adapter).getEnabledActivity());
		assertTrue(NfcNdefTagManager.popupWindow.isShowing());
		TextView message = NfcNdefTagManager.popupWindow.getContentView().findViewById(R.id.NFCSessionAlertMessage);
		assertEquals("Hold the tag", message.getText().toString());

		// A hand-built text record with language "en" and UTF-16BE text, which the parser must
		// read back as "hi".
		byte[] utf16 = concat(new byte[] {(byte) 0x82, 'e', 'n'}, "hi".getBytes(StandardCharsets.UTF_16BE));
		NdefMessage content = new NdefMessage(NdefRecord.createTextRecord("en", "hello"),
				NdefRecord.createUri("https://example.org"),
				new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, utf16));
		Tag tag = tag((byte) 1, content);
		Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		discovered.putExtra(NfcAdapter.EXTRA_TAG, tag);
		discovered.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {content});
		app.newIntent(discovered);
		// 77 is the native object set above, and 64 is the capacity given in tag.
		assertEquals("[NativeOnNdefTagScanned[77, 64]]", Engine.calls("NativeOnNdefTagScanned").toString());
		NdefTag scanned = NfcNdefTagManager.getLastScannedNdefTag();
		assertEquals(3, scanned.records.length);
		assertEquals("hi", ((InternalTextRecordNdef) scanned.records[2]).getText());

		// The first argument of each call is its request id. Read 1 sees three records and write 2
		// stores one. Read 3 sees that record, and write 4 fails because a 100-byte payload
		// exceeds the 64-byte capacity. Lock 5 succeeds, and write 6 fails on the locked tag.
		scanned.getMessageNdef(1);
		NdefMessageBuilder builder = new NdefMessageBuilder();
		builder.addRecord(new InternalTextRecordNdef("", "new", "ru"));
		scanned.writeMessage(2, builder);
		scanned.getMessageNdef(3);
		scanned.writeMessage(4, new NdefMessage(NdefRecord.createMime("text/plain", new byte[100])));
		scanned.makeTagReadonly(5);
		scanned.writeMessage(6, builder);
		drain();
		// Filtering Engine.calls in order keeps the results in the sequence the operations
		// finished.
		java.util.List<String> results = new java.util.ArrayList<>();
		for (String call : Engine.calls)
			if (call.startsWith("NativeOnNdefMessage") || call.startsWith("NativeOnNdefTagMake"))
				results.add(call);
		// Records are listed as type code, then content with its language.
		assertEquals("NativeOnNdefMessageReadComplete[1, 3, [3:hello/en, 5:https://example.org, 3:hi/en]]", results.get(0));
		assertEquals("NativeOnNdefMessageWriteComplete[2]", results.get(1));
		assertEquals("NativeOnNdefMessageReadComplete[3, 1, [3:new/ru]]", results.get(2));
		assertTrue(results.get(3).startsWith("NativeOnNdefMessageWriteFailed[4, "));
		assertEquals("NativeOnNdefTagMakeReadonlyComplete[5]", results.get(4));
		assertTrue(results.get(5).startsWith("NativeOnNdefMessageWriteFailed[6, "));

		// The cancel button is clicked, then the shutdown must report once and disable the adapter
		// for the App.
		NfcNdefTagManager.popupWindow.getContentView().findViewById(R.id.NFCSessionCancelButton).performClick();
		AppRun.idle();
		NfcNdefTagManager.shutDownActiveScanning();
		assertEquals("[NativeOnActiveScanningShutDown[77]]", Engine.calls("NativeOnActiveScanningShutDown").toString());
		assertSame(App.sActivity, shadowOf(NfcNdefTagManager.adapter).getDisabledActivity());
	}

	@Test
	public void messageBuilderEncodesWhatTheParserReads() throws Exception {
		NdefMessageBuilder builder = new NdefMessageBuilder();
		// An empty builder still yields a message holding one empty record.
		assertEquals(NdefRecord.TNF_EMPTY, builder.toNdefMessage().getRecords()[0].getTnf());
		builder.addRecord(new com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef("u", "https://www.example.org/a"));
		builder.addRecord(new com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef("", "urn:nfc:sn:1"));
		builder.addRecord(new com.e1c.mobile.nfc.ndef.records.InternalExternalRecordNdef("", "example.org", "kind", new byte[] {7}));
		builder.addRecord(new com.e1c.mobile.nfc.ndef.records.InternalMediaRecordNdef("", "image/png", new byte[] {8}));
		NdefRecord[] records = builder.toNdefMessage().getRecords();
		// The first payload byte of a URI record is the prefix code of the NFC URI record format;
		// toUri must restore the full text.
		assertEquals(2, records[0].getPayload()[0]);
		assertEquals(0x23, records[1].getPayload()[0]);
		assertEquals("https://www.example.org/a", records[0].toUri().toString());
		assertEquals("urn:nfc:sn:1", records[1].toUri().toString());
		// URI records give 5, the external record gives 1 and the media record gives 2.
		assertEquals("[5, 5, 1, 2]", typeCodes(com.e1c.mobile.nfc.ndef.NdefMessageParser.parseMessageNdef(builder.toNdefMessage())));
	}

	private static String typeCodes(java.util.List<com.e1c.mobile.nfc.ndef.records.InternalRecordNdef> records) {
		StringBuilder b = new StringBuilder("[");
		for (com.e1c.mobile.nfc.ndef.records.InternalRecordNdef r : records)
			b.append(b.length() > 1 ? ", " : "").append(r.getTypeCode());
		return b.append("]").toString();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
