/*
 * Collects the records given to addRecord and converts them into an Android NdefMessage, mapping
 * each record class to its type name format and payload layout. Text records get a language-length
 * prefix, and URI records are shortened by the longest matching standard prefix. Media, external
 * and unknown records pass their data through unchanged.
 */
package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.e1c.mobile.nfc.ndef.records.InternalExternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalMediaRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalTextRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUnknownRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A message to write, filled by native code with records of the kinds NdefMessageParser reads;
 * toNdefMessage encodes them (a message with no record holds one empty record).
 */
public class NdefMessageBuilder {

    /** NFC Forum URI record prefixes, indexed by the identifier code (the first payload byte). */
    public static final String[] URI_PREFIXES = {"", "http://www.", "https://www.", "http://", "https://", "tel:",
        "mailto:", "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://",
        "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:", "btspp://",
        "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:", "urn:epc:tag:",
        "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:"};

    public final ArrayList<InternalRecordNdef> records = new ArrayList<>();

    public void addRecord(InternalRecordNdef record) {
        records.add(record);
    }

    public NdefMessage toNdefMessage() {
        // NdefMessage needs at least one record, so an empty list yields a single TNF_EMPTY
        // record; otherwise the loop overwrites slot 0.
        NdefRecord[] result = new NdefRecord[Math.max(records.size(), 1)];
        result[0] = new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);
        for (int i = 0; i < records.size(); i++)
            result[i] = toNdefRecord(records.get(i));
        return new NdefMessage(result);
    }

    private static NdefRecord toNdefRecord(InternalRecordNdef record) {
        // A null id stays null, which gives a record with no id field.
        byte[] id = record.getID() == null ? null : record.getID().getBytes(StandardCharsets.UTF_8);
        if (record instanceof InternalTextRecordNdef) {
            InternalTextRecordNdef text = (InternalTextRecordNdef) record;
            byte[] language = text.getLanguageCode().getBytes(StandardCharsets.US_ASCII);
            byte[] body = text.getText().getBytes(StandardCharsets.UTF_8);
            byte[] payload = new byte[1 + language.length + body.length];
            // The payload is a status byte holding the length of the language code, then the ASCII
            // code, then the UTF-8 text: "en" with "Hi" gives 02 'e' 'n' 'H' 'i'.
            payload[0] = (byte) language.length;
            System.arraycopy(language, 0, payload, 1, language.length);
            System.arraycopy(body, 0, payload, 1 + language.length, body.length);
            return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, id, payload);
        } else if (record instanceof InternalUriRecordNdef) {
            String uri = ((InternalUriRecordNdef) record).getUri();
            int code = 0;
            for (int i = 1; i < URI_PREFIXES.length; i++)
                if (uri.startsWith(URI_PREFIXES[i]) && URI_PREFIXES[i].length() > URI_PREFIXES[code].length())
                    code = i;
            byte[] rest = uri.substring(URI_PREFIXES[code].length()).getBytes(StandardCharsets.UTF_8);
            byte[] payload = new byte[rest.length + 1];
            payload[0] = (byte) code;
            System.arraycopy(rest, 0, payload, 1, rest.length);
            return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, id, payload);
        } else if (record instanceof InternalMediaRecordNdef) {
            InternalMediaRecordNdef media = (InternalMediaRecordNdef) record;
            return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, media.getMimeType().getBytes(StandardCharsets.US_ASCII), id,
                    media.getData());
        } else if (record instanceof InternalExternalRecordNdef) {
            InternalExternalRecordNdef external = (InternalExternalRecordNdef) record;
            // External types are written as domain:type in UTF-8.
            byte[] type = (external.getDomain() + ":" + external.getRecordType()).getBytes(StandardCharsets.UTF_8);
            return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, type, id, external.getData());
        } else if (record instanceof InternalUnknownRecordNdef) {
            return new NdefRecord(NdefRecord.TNF_UNKNOWN, null, id, ((InternalUnknownRecordNdef) record).getData());
        }
        // Any other record class, including InternalEmptyRecordNdef, becomes an empty record and
        // its id is dropped.
        return new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);
    }
}
