package engine;

import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalTextRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for NdefTag's natives: each result is recorded; read records as "typeCode:value" (text with its
 * language, URI, or the type code alone for the other kinds).
 */
@Implements(NdefTag.class)
public class ShadowNdefTag {
	@Implementation
	protected void NativeOnNdefMessageReadComplete(long requestID, int size, InternalRecordNdef[] records) {
		String[] read = new String[records.length];
		for (int i = 0; i < records.length; i++) {
			InternalRecordNdef r = records[i];
			String value = r instanceof InternalTextRecordNdef
					? ((InternalTextRecordNdef) r).getText() + "/" + ((InternalTextRecordNdef) r).getLanguageCode()
					: r instanceof InternalUriRecordNdef ? ((InternalUriRecordNdef) r).getUri() : "";
			read[i] = r.getTypeCode() + ":" + value;
		}
		Engine.record("NativeOnNdefMessageReadComplete", requestID, size, read);
	}

	@Implementation
	protected void NativeOnNdefMessageReadFailed(long requestID, String error) {
		Engine.record("NativeOnNdefMessageReadFailed", requestID, error);
	}

	@Implementation
	protected void NativeOnNdefMessageWriteComplete(long requestID) {
		Engine.record("NativeOnNdefMessageWriteComplete", requestID);
	}

	@Implementation
	protected void NativeOnNdefMessageWriteFailed(long requestID, String error) {
		Engine.record("NativeOnNdefMessageWriteFailed", requestID, error);
	}

	@Implementation
	protected void NativeOnNdefTagMakeReadonlyComplete(long requestID) {
		Engine.record("NativeOnNdefTagMakeReadonlyComplete", requestID);
	}

	@Implementation
	protected void NativeOnNdefTagMakeReadonlyFailed(long requestID, String error) {
		Engine.record("NativeOnNdefTagMakeReadonlyFailed", requestID, error);
	}
}
