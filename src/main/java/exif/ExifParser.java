/*
 * Walks the JPEG marker segments after the start-of-image marker until it finds the APP1 Exif
 * segment, keeping its TIFF block, byte order and IFD0 offset for findTag.
 */
package exif;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the first image directory (IFD0) of a JPEG's EXIF block.
 */
public final class ExifParser {
	public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
	public ByteBuffer tiff;
	public int ifd0;

	public ExifParser(InputStream inputStream) throws IOException {
		DataInputStream in = new DataInputStream(inputStream);
		if (in.readUnsignedShort() != 0xFFD8)
			return;
		while (true) {
			int marker = in.readUnsignedShort();
			// The segment length counts its own two bytes, so 2 is subtracted to get the payload
			// size.
			int length = in.readUnsignedShort() - 2;
			// Stopping at start of scan (0xFFDA) or at a word that is not a marker leaves tiff
			// null.
			if (marker == 0xFFDA || (marker & 0xFF00) != 0xFF00)
				return;
			byte[] data = new byte[length];
			in.readFully(data);
			if (marker == 0xFFE1 && length > 14 && new String(data, 0, 6, "ISO-8859-1").equals("Exif\0\0")) {
				tiff = ByteBuffer.wrap(data, 6, length - 6).slice();
				// An 'I' ('II' header) means little-endian; anything else is read as big-endian.
				byteOrder = tiff.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
				tiff.order(byteOrder);
				ifd0 = tiff.getInt(4);
				return;
			}
		}
	}

	/**
	 * The IFD0 entry of the named tag, or null when the image has none.
	 */
	public ExifTag findTag(String name) {
		if (tiff == null || !name.equals("Orientation"))
			return null;
		int count = tiff.getShort(ifd0) & 0xFFFF;
		for (int i = 0; i < count; i++) {
			// Entries follow the 2-byte count, 12 bytes each: tag, type, count, then the 4-byte
			// value field at offset 8.
			int entry = ifd0 + 2 + i * 12;
			if ((tiff.getShort(entry) & 0xFFFF) == 0x0112) {
				byte[] value = new byte[4];
				tiff.position(entry + 8);
				tiff.get(value);
				return new ExifTag(tiff.getShort(entry + 2) & 0xFFFF, value);
			}
		}
		return null;
	}
}
