/*
 * Each native logs one Engine.record entry; attachment bytes go in only as their length, and null
 * data is logged as null.
 */
package engine;

import com.app.mobile.SMSLogImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for SMSLogImpl's natives: every message, MMS and attachment handed over is recorded. */
@Implements(SMSLogImpl.class)
public class ShadowSMSLogImpl {
	@Implementation
	protected static void addRecordToResult(long result, String address, long dateReceived, long dateSent, String body,
			int type, int read) {
		Engine.record("addRecordToResult", result, address, dateReceived, dateSent, body, type, read);
	}

	@Implementation
	protected static void addMMSRecord(long result, String id, String[] addresses, long dateReceived, long dateSent,
			String body, int type, int read) {
		Engine.record("addMMSRecord", result, id, addresses, dateReceived, dateSent, body, type, read);
	}

	@Implementation
	protected static void addMMSAttachment(long result, String contentType, byte[] data) {
		Engine.record("addMMSAttachment", result, contentType, data == null ? null : data.length);
	}
}
