package devices;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in for an NFC tag's NDEF I/O (the tag beyond the radio, reached by Android through the INfcTag binder): each
 * tag, known by its id, keeps one message in a memory of maxSize bytes; a write larger than that fails, and after
 * makeReadOnly every write fails. A tag must be put in with {@link #put} before it is read or written; connect and
 * close are Robolectric's (ShadowBasicTagTechnology).
 */
@Implements(Ndef.class)
public class ShadowNdef extends ShadowBasicTagTechnology {
	public static final class Memory {
		public NdefMessage message;
		public int maxSize;
		public boolean readOnly;
	}

	public static final Map<String, Memory> tags = new ConcurrentHashMap<>();

	@RealObject
	private Ndef realNdef;

	public static Memory put(Tag tag, NdefMessage message, int maxSize) {
		Memory memory = new Memory();
		memory.message = message;
		memory.maxSize = maxSize;
		tags.put(Arrays.toString(tag.getId()), memory);
		return memory;
	}

	/** The tag's memory, once connected; a tag that was not put in is out of range. */
	private Memory connected() throws IOException {
		if (!isConnected())
			throw new IllegalStateException("Call connect() first!");
		Memory memory = tags.get(Arrays.toString(realNdef.getTag().getId()));
		if (memory == null)
			throw new IOException("Tag is out of range");
		return memory;
	}

	@Implementation
	protected int getMaxSize() {
		Memory memory = tags.get(Arrays.toString(realNdef.getTag().getId()));
		return memory == null ? 0 : memory.maxSize;
	}

	@Implementation
	protected boolean isWritable() {
		Memory memory = tags.get(Arrays.toString(realNdef.getTag().getId()));
		return memory != null && !memory.readOnly;
	}

	@Implementation
	protected boolean canMakeReadOnly() {
		return true;
	}

	@Implementation
	protected NdefMessage getNdefMessage() throws IOException, FormatException {
		return connected().message;
	}

	@Implementation
	protected void writeNdefMessage(NdefMessage message) throws IOException, FormatException {
		Memory memory = connected();
		if (memory.readOnly)
			throw new IOException("Tag is read-only");
		if (message.getByteArrayLength() > memory.maxSize)
			throw new IOException("Message is larger than the tag");
		memory.message = new NdefMessage(message.toByteArray());
	}

	@Implementation
	protected boolean makeReadOnly() throws IOException {
		connected().readOnly = true;
		return true;
	}
}
