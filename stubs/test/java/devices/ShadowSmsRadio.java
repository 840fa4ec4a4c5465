package devices;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the phone's SMS service (the ISms radio service, which Robolectric lacks) where SmsManager asks it to
 * split a text: up to 160 characters of the GSM 7-bit alphabet (here: printable ASCII) fit one message, 153 each in
 * a multipart message; any other text goes as UCS-2, 70 or 67 characters. Sending is recorded by Robolectric's
 * ShadowSmsManager.
 */
@Implements(SmsManager.class)
public class ShadowSmsRadio extends ShadowSmsManager {
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		boolean gsm = text.chars().allMatch(c -> c == '\n' || c == '\r' || (c >= 0x20 && c < 0x7f));
		int single = gsm ? 160 : 70;
		int part = text.length() <= single ? single : gsm ? 153 : 67;
		ArrayList<String> parts = new ArrayList<>();
		for (int i = 0; i < text.length(); i += part)
			parts.add(text.substring(i, Math.min(text.length(), i + part)));
		if (parts.isEmpty())
			parts.add(text);
		return parts;
	}
}
