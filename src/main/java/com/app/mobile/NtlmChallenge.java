package com.app.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Parses an NTLM challenge (type 2) message: its server challenge and, when present, the target information into
 * values; a bad signature, message type or offset throws IOException.
 */
public final class NtlmChallenge {

	/**
	 * Filled from the target info fields; stays empty when the target info flag is unset.
	 */
	public final NtlmTargetInfo values = new NtlmTargetInfo();
	
	public final long challenge;
	
	
	public NtlmChallenge(byte[] data) throws IOException	{
		final ByteArrayInputStream in = new ByteArrayInputStream(data);
		// The header must start with this 8-byte signature followed by message type 2.
		if (HTTPConnectionImpl.readLong(in) != 22609615381091406L || HTTPConnectionImpl.readInt(in) != 2)	{
			throw new IOException();
		}
		
		// Target name buffer: length, maximum length, then offset counted from the start of the
		// whole message.
		int targetNameLength = HTTPConnectionImpl.readShort(in);
		HTTPConnectionImpl.readShort(in); // maximum length of the target name
		int targetNameOffset = HTTPConnectionImpl.readInt(in);
		
		if(targetNameLength > 0) {
			// Checked as offset > length - size so the sum cannot overflow.
			if (targetNameOffset < 0 || targetNameOffset > data.length - targetNameLength)
				throw new IOException();
			new String(data, targetNameOffset, targetNameLength, StandardCharsets.UTF_16LE);
		}
		
		// Read in header order: flags, the 8-byte server challenge, then 8 bytes that are skipped.
		int negotiateFlags = HTTPConnectionImpl.readInt(in);
		this.challenge = HTTPConnectionImpl.readLong(in);
		HTTPConnectionImpl.readLong(in);
		// Stays 0 when the flag is unset, and the target info loop then does not run.
		int targetInfoOffset = 0;
		// This flag adds a block whose last int is the target info offset; a second flag adds one
		// more long that must be skipped to keep the stream aligned.
		if((negotiateFlags & 0x00800000) != 0) {
            HTTPConnectionImpl.readShort(in);
            HTTPConnectionImpl.readShort(in);
            targetInfoOffset = HTTPConnectionImpl.readInt(in);
        }
		
        if((negotiateFlags & 0x02000000) != 0) {
        	HTTPConnectionImpl.readLong(in);
        }
		// read the target info fields
		if((negotiateFlags & 0x00800000) != 0) {
			if (targetInfoOffset < 0 || targetInfoOffset > data.length)
				throw new IOException();
			// The substream runs from the offset to the end of the message.
			final ByteArrayInputStream subStream = new ByteArrayInputStream(data, targetInfoOffset, data.length - targetInfoOffset);
			// Fields are (id, size, data) records ending at id 0; unknown ids are read and
			// dropped.
			while (true) {
				// Each record starts with two 16-bit values: the id, then the data size.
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
				
				// entries has 11 slots, so ids 1..10 index it directly; slot 0 is never written.
				final Object[] vals = (Object[]) values.entries;
				switch(fieldId)	{
				// UTF-16 strings
				case 0x0001:
				case 0x0002:
				case 0x0003:
				case 0x0004:
				case 0x0005:
				case 0x0009:
					// UTF-16LE takes two bytes per char, so a 10-byte field gives a 5-char string.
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
