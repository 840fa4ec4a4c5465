package com.app.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Parses a binary table header and its optional field list into values; any bad magic, version or
 * offset throws IOException.
 */
public final class BinaryTableReader {

	public final NtlmTargetInfo values = new NtlmTargetInfo();
	
	public final long challenge;
	
	
	public BinaryTableReader(byte[] data) throws IOException	{
		final ByteArrayInputStream in = new ByteArrayInputStream(data);
		// The header must start with this 8-byte signature followed by format number 2.
		if (HTTPConnectionImpl.readLong(in) != 22609615381091406L || HTTPConnectionImpl.readInt(in) != 2)	{
			throw new IOException();
		}
		
		int namePart1Length = HTTPConnectionImpl.readShort(in);
		HTTPConnectionImpl.readShort(in); // length of the second name part
		int namePart1Offset = HTTPConnectionImpl.readInt(in);
		
		if(namePart1Length > 0) {
			// Checked as offset > length - size so the sum cannot overflow.
			if (namePart1Offset < 0 || namePart1Offset > data.length - namePart1Length)
				throw new IOException();
			new String(data, namePart1Offset, namePart1Length, StandardCharsets.UTF_16LE);
		}
		
		int tableFlags = HTTPConnectionImpl.readInt(in);
		this.challenge = HTTPConnectionImpl.readLong(in);
		HTTPConnectionImpl.readLong(in);
		int metaDataOffest = 0;
		// This flag adds a block whose last int is the field-list offset; a second flag adds one
		// more long that must be skipped to keep the stream aligned.
		if((tableFlags & 0x00800000) != 0) {
            HTTPConnectionImpl.readShort(in);
            HTTPConnectionImpl.readShort(in);
            metaDataOffest = HTTPConnectionImpl.readInt(in);
        }
		
        if((tableFlags & 0x02000000) != 0) {
        	HTTPConnectionImpl.readLong(in);
        }
		// read table fields
		if((tableFlags & 0x00800000) != 0) {
			if (metaDataOffest < 0 || metaDataOffest > data.length)
				throw new IOException();
			final ByteArrayInputStream subStream = new ByteArrayInputStream(data, metaDataOffest, data.length - metaDataOffest);
			// Fields are (id, size, data) records ending at id 0; unknown ids are read and
			// dropped.
			while (true) {
				int fieldId = HTTPConnectionImpl.readShort(subStream);
				if (fieldId == 0)
					break;
				
				int dataSize = HTTPConnectionImpl.readShort(subStream);
				// Size is checked against the remaining bytes before allocating, so a corrupt size
				// cannot read past the end.
				if (dataSize < 0 || dataSize > subStream.available())
					throw new IOException();
				byte[] fieldData = new byte[dataSize];
				subStream.read(fieldData);
				
				final Object[] vals = (Object[]) values.entries;
				switch(fieldId)	{
				// UTF-16 strings
				case 0x0001:
				case 0x0002:
				case 0x0003:
				case 0x0004:
				case 0x0005:
				case 0x0009:
					vals[fieldId] = new String(fieldData, StandardCharsets.UTF_16LE);
					break;
	
				case 0x0006: // little-endian int
					// Extra bytes beyond the needed 4 or 8 are ignored.
					if (fieldData.length < 4)
						throw new IOException();
					ByteBuffer buf = ByteBuffer.wrap(fieldData);
					buf.order(ByteOrder.LITTLE_ENDIAN);
					vals[fieldId] = buf.getInt();
					break;
	
				case 0x0007: // little-endian long
					if (fieldData.length < 8)
						throw new IOException();
					buf = ByteBuffer.wrap(fieldData);
					buf.order(ByteOrder.LITTLE_ENDIAN);
					vals[fieldId] = buf.getLong();
					break;
	
				// raw bytes
				case 0x0008:
				case 0x000A:
					vals[fieldId] = fieldData;
					break;
				}
			}
		}
	}
}
