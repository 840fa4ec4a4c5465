/*
 * Turns an Android NdefMessage into a list of InternalRecordNdef values, one per record and in the
 * same order. parseRecord picks a record class by TNF and hands well-known types to
 * parseWellKnown, which decodes text, URI and smart-poster payloads. Anything it does not
 * recognise becomes an InternalUnknownRecordNdef with the raw payload and id. A RuntimeException
 * thrown while parsing one record is caught in getRecords, so one malformed record never stops the
 * others. Smart posters recurse through parseRecord and yield the first URI record they contain.
 */
package com.e1c.mobile.nfc.ndef;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.e1c.mobile.nfc.ndef.records.InternalEmptyRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalExternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalMediaRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalTextRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUnknownRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NdefMessageParser {

    /**
     * The list is sized to the record count. Any RuntimeException from parseRecord is logged and
     * replaced by an unknown record, so the result always has exactly one entry per record. Such
     * exceptions include an empty payload, a text length past the end of the payload, a bad URI
     * code, or a failure inside a smart poster's nested record.
     */
    private static List<InternalRecordNdef> getRecords(NdefMessage ndefMessage) {
        NdefRecord[] records = ndefMessage.getRecords();

        List<InternalRecordNdef> elements = new ArrayList<>(records.length);
        for (NdefRecord record : records) {
            try {
                elements.add(parseRecord(record));
            } catch (RuntimeException e) {
                e.printStackTrace();
                elements.add(parseUnknownRecord(record));
            }
        }

        return elements;
    }

    /**
     * Dispatches on the record's TNF. This method is public and catches nothing itself, so a
     * direct caller must handle the RuntimeExceptions that getRecords otherwise absorbs.
     */
    public static InternalRecordNdef parseRecord(NdefRecord record) {
        short tnf = record.getTnf();
        switch (tnf) {
            case NdefRecord.TNF_EMPTY:
                return new InternalEmptyRecordNdef();
            case NdefRecord.TNF_WELL_KNOWN:
                return parseWellKnown(record);
            case NdefRecord.TNF_EXTERNAL_TYPE:
                String id = getRecordId(record);
                if (Arrays.equals(record.getType(), "android.com:pkg".getBytes())) {
                    return new InternalUriRecordNdef(id,
                            "vnd.android.nfc://ext/" + new String(record.getPayload(), StandardCharsets.UTF_8));
                }
                String type = new String(record.getType(), StandardCharsets.UTF_8);
                // The type is split at the first colon, so "example.com:a:b" gives domain
                // "example.com" and type "a:b". With no colon, or a colon as the last character,
                // the record is reported as unknown. A leading colon gives an empty domain.
                int separatorIndex = type.indexOf(':');
                if (separatorIndex == -1 || separatorIndex == type.length() - 1) {
                    return new InternalUnknownRecordNdef(record.getPayload(), id);
                }
                String domain = type.substring(0, separatorIndex);
                String recordType = type.substring(separatorIndex + 1);
                return new InternalExternalRecordNdef(id, domain, recordType, record.getPayload());
            case NdefRecord.TNF_ABSOLUTE_URI:
                id = getRecordId(record);
                Uri uri = Uri.parse(new String(record.getType(), StandardCharsets.UTF_8));
                return new InternalUriRecordNdef(id, uri.normalizeScheme().toString());
            case NdefRecord.TNF_MIME_MEDIA:
                id = getRecordId(record);
                String mime = new String(record.getType(), StandardCharsets.US_ASCII);
                // For example, " Text/Plain; charset=UTF-8" becomes "text/plain" once it is
                // trimmed, lowercased and cut at the first ';'.
                mime = mime.trim().toLowerCase(Locale.ROOT);

                int finalParam = mime.indexOf(';');
                if (finalParam != -1) {
                    mime = mime.substring(0, finalParam);
                }

                return new InternalMediaRecordNdef(id, mime, record.getPayload());
            case NdefRecord.TNF_UNCHANGED:
            case NdefRecord.TNF_UNKNOWN:
            default:
                return parseUnknownRecord(record);
        }
    }


    private static InternalRecordNdef parseWellKnown(NdefRecord record) {
        byte[] type = record.getType();

        if (Arrays.equals(type, NdefRecord.RTD_TEXT)) {
            String id = getRecordId(record);
            byte[] payload = record.getPayload();
            // The first payload byte is taken as the length of the language code that follows it.
            byte statusByte = payload[0];
            // Bits 0-5 are the length, bit 7 marks UTF-16 text; a too large length throws and the
            // caller falls back to an unknown record.
            int languageCodeLength = statusByte & 0x3F;
            byte[] languageCodeBytes = new byte[languageCodeLength];
            System.arraycopy(payload, 1, languageCodeBytes, 0, languageCodeLength);
            // The text length is the payload length minus the status byte minus the language code.
            // For example, the payload 0x02 'e' 'n' 'H' 'i' gives language "en" and the UTF-8 text
            // "Hi".
            byte[] textBytes = new byte[payload.length - 1 - languageCodeLength];
            System.arraycopy(payload, 1 + languageCodeLength, textBytes, 0, textBytes.length);
            String languageCode = new String(languageCodeBytes, StandardCharsets.US_ASCII);
            // The UTF_16 charset honours a leading byte-order mark and reads big-endian when there
            // is none.
            String text = new String(textBytes, (statusByte & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
            return new InternalTextRecordNdef(id, text, languageCode);
        } else if (Arrays.equals(type, NdefRecord.RTD_URI)) {
            String id = getRecordId(record);

            byte[] payload = record.getPayload();
            // The first payload byte selects one of the known URI prefixes.
            StringBuilder prefix = new StringBuilder();

            // payload[0] is a signed byte, so codes 128 to 255 turn negative and are rejected just
            // like codes past the end of the table. An empty payload also throws here, and
            // getRecords stores an unknown record in either case.
            int identifier = payload[0];
            if (identifier >= 0 && identifier < NdefMessageBuilder.URI_PREFIXES.length) {
                prefix.append(NdefMessageBuilder.URI_PREFIXES[identifier]);
            } else {
                throw new IllegalArgumentException();
            }
            byte[] fullUri = Arrays.copyOfRange(payload, 1, payload.length);
            String uri = prefix + new String(fullUri, StandardCharsets.UTF_8);
            return new InternalUriRecordNdef(id, uri);
        } else if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER)) {
            // The payload is parsed as a nested message, and the first nested record that parses
            // to a URI is returned for the whole poster. A malformed payload, or a poster with no
            // URI record, gives an unknown record. A RuntimeException from a nested record is not
            // caught here; it reaches getRecords.
            byte[] payload = record.getPayload();
            try {
                NdefMessage msg = new NdefMessage(payload);
                for (NdefRecord ndefRecord : msg.getRecords()) {
                    InternalRecordNdef result = parseRecord(ndefRecord);
                    if (result instanceof InternalUriRecordNdef) {
                        return result;
                    }
                }
            } catch (FormatException e) {
                e.printStackTrace();
                return parseUnknownRecord(record);
            }
            return parseUnknownRecord(record);
        } else {
            return parseUnknownRecord(record);
        }
    }

    public static InternalUnknownRecordNdef parseUnknownRecord(NdefRecord record) {
        String id = getRecordId(record);
        return new InternalUnknownRecordNdef(record.getPayload(), id);
    }

    /**
     * Decodes the id as UTF-8 and falls back to "" on any RuntimeException, so the result is never
     * null.
     */
    public static String getRecordId(NdefRecord record) {
        try {
            return new String(record.getId(), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static List<InternalRecordNdef> parseMessageNdef(NdefMessage message){
        return getRecords(message);
    }
}
