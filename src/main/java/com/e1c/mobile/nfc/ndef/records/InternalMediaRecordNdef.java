/*
 * Holds a media record whose MIME type the parser has lowercased and cut before any ';'
 * parameters, together with the raw payload; its type code is 2.
 */
package com.e1c.mobile.nfc.ndef.records;

@SuppressWarnings("unused")
public class InternalMediaRecordNdef extends InternalRecordNdef {

    public final String mimeType;
    public final byte[] data;

    public InternalMediaRecordNdef(String id, String mimeType, byte[] data) {
        super(id);
        this.mimeType = mimeType;
        this.data = data;
    }


    public String getMimeType() {
        return mimeType;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int getTypeCode() {
        return 2;
    }
}
