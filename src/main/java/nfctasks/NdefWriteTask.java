package nfctasks;

import android.nfc.NdefMessage;
import android.nfc.tech.TagTechnology;

import com.e1c.mobile.nfc.ndef.NdefTag;

import java.io.IOException;

/**
 * Writes a message to a scanned tag (on NdefTag.executor): an NDEF tag gets it written, a blank
 * formatable tag is formatted with it. Reports WriteComplete or WriteFailed with the request id.
 */
public final class NdefWriteTask implements Runnable {
    public final NdefTag tag;
    public final NdefMessage message;
    public final long requestId;

    public NdefWriteTask(NdefTag tag, NdefMessage message, long requestId) {
        this.tag = tag;
        this.message = message;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // NDEF is preferred, and a tag with only NdefFormatable is treated as blank.
        TagTechnology technology = tag.ndef != null ? tag.ndef : tag.formatable;
        try {
            if (technology == null)
                throw new IOException("NDEF is not supported by the tag");
            technology.connect();
            // An NDEF tag is overwritten; a blank tag is formatted with the message as its first
            // content.
            if (tag.ndef != null)
                tag.ndef.writeNdefMessage(message);
            else
                tag.formatable.format(message);
            tag.NativeOnNdefMessageWriteComplete(requestId);
        } catch (Exception e) {
            // Every exception, including a connect failure and the unsupported-tag case, becomes
            // WriteFailed.
            tag.NativeOnNdefMessageWriteFailed(requestId, e.toString());
        } finally {
            // Close errors are swallowed because the result is already reported.
            try {
                if (technology != null)
                    technology.close();
            } catch (IOException e) {
            }
        }
    }
}
