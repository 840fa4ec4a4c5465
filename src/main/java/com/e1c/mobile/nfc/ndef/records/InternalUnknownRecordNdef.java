/*
 * Holds the raw payload and id of any record the parser did not decode; its type code is 4.
 */
package com.e1c.mobile.nfc.ndef.records;

@SuppressWarnings("unused")
public class InternalUnknownRecordNdef extends InternalRecordNdef {

    public final byte[] data;

    public InternalUnknownRecordNdef(byte[] data, String id) {
        super(id);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int getTypeCode() {
        return 4;
    }
}
