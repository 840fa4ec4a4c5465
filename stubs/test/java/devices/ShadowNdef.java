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

/**
 * Stand-in for an NFC tag's NDEF I/O (the tag beyond the radio, reached by Android through the INfcTag binder): each
 * tag, known by its id, keeps one message in a memory of maxSize bytes; a write larger than that fails, and after
 * makeReadOnly every write fails. A tag must be put in with {@link #put} before it is read or written.
 */
@Implements(Ndef.class)
public class ShadowNdef {
	public static final class Memory {
		public NdefMessage message;
		public int maxSize;
		public boolean readOnly;
		boolean connected;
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

	private Memory memory() throws IOException {
		Memory memory = tags.get(Arrays.toString(realNdef.getTag().getId()));
		if (memory == null)
			throw new IOException("Tag is out of range");
		return memory;
	}

	private Memory connected() throws IOException {
		Memory memory = memory();
		if (!memory.connected)
			throw new IllegalStateException("Call connect() first!");
		return memory;
	}

	@Implementation
	protected void connect() throws IOException {
		memory().connected = true;
	}

	@Implementation
	protected void close() throws IOException {
		Memory memory = tags.get(Arrays.toString(realNdef.getTag().getId()));
		if (memory != null)
			memory.connected = false;
	}

	@Implementation
	protected boolean isConnected() {
		Memory memory = tags.get(Arrays.toString(realNdef.getTag().getId()));
		return memory != null && memory.connected;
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
