/*
 * Connects to a scanned tag, performs either a read or a make-read-only request, and reports the
 * outcome to the tag's native callbacks under the request id. Any failure, including a tag with
 * neither technology, goes to the failure callback for the same mode with the exception text, and
 * the chosen technology is closed in finally.
 */
package nfctasks;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.TagTechnology;

import com.e1c.mobile.nfc.ndef.NdefMessageParser;
import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import java.io.IOException;

/**
 * Runs one request on a scanned tag (on NdefTag.executor) and reports it with the request id:
 * mode 0 reads the tag's message, mode 1 makes the tag read-only (a blank formatable tag is
 * formatted read-only with an empty message).
 */
public final class NdefOperationTask implements Runnable {
    public final NdefTag tag;
    public final long requestId;
    public final int mode;

    public NdefOperationTask(NdefTag tag, long requestId, int mode) {
        this.tag = tag;
        this.requestId = requestId;
        this.mode = mode;
    }

    @Override
    public void run() {
        // NDEF is preferred; the formatable technology is used only for a tag without NDEF.
        TagTechnology technology = tag.ndef != null ? tag.ndef : tag.formatable;
        try {
            if (technology == null)
                throw new IOException("NDEF is not supported by the tag");
            technology.connect();
            // Any mode other than 0 is handled as make-read-only.
            if (mode == 0) {
                if (tag.ndef == null)
                    throw new IOException("The tag holds no NDEF message");
                NdefMessage message = tag.ndef.getNdefMessage();
                // A tag that holds no message reports zero records rather than failing.
                InternalRecordNdef[] records = message == null ? new InternalRecordNdef[0]
                        : NdefMessageParser.parseMessageNdef(message).toArray(new InternalRecordNdef[0]);
                tag.NativeOnNdefMessageReadComplete(requestId, records.length, records);
            } else {
                if (tag.ndef != null) {
                    if (!tag.ndef.makeReadOnly())
                        throw new IOException("The tag cannot be made read-only");
                } else {
                    tag.formatable.formatReadOnly(new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)));
                }
                tag.NativeOnNdefTagMakeReadonlyComplete(requestId);
            }
        } catch (Exception e) {
            // The mode picks the failure callback, so a read failure never reaches the read-only
            // callbacks.
            if (mode == 0)
                tag.NativeOnNdefMessageReadFailed(requestId, e.toString());
            else
                tag.NativeOnNdefTagMakeReadonlyFailed(requestId, e.toString());
        } finally {
            // Close errors are swallowed so they cannot replace a completion or failure already
            // reported.
            try {
                if (technology != null)
                    technology.close();
            } catch (IOException e) {
            }
        }
    }
}
