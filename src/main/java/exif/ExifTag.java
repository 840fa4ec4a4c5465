/*
 * Turns a directory entry's 4-byte value field into an int according to its TIFF type.
 */
package exif;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One directory entry: its TIFF type and its 4-byte value field.
 */
public final class ExifTag {
	public final int type;
	public final byte[] value;

	public ExifTag(int type, byte[] value) {
		this.type = type;
		this.value = value;
	}

	public int getIntValue(ByteOrder order) {
		ByteBuffer buffer = ByteBuffer.wrap(value).order(order);
		if (type == 3)
			return buffer.getShort(0) & 0xFFFF;
		if (type == 4 || type == 9)
			return buffer.getInt(0);
		throw new NumberFormatException("EXIF type " + type + " is not an integer");
	}
}
