/*
 * Holds an external-type record split at the first colon into domain and type, together with the
 * raw payload; its type code is 1.
 */
package com.e1c.mobile.nfc.ndef.records;

@SuppressWarnings("unused")
public class InternalExternalRecordNdef extends InternalRecordNdef {

    public final String domain;
    public final String recordType;
    public final byte[] data;

    public InternalExternalRecordNdef(String id, String domain, String recordType, byte[] data) {
        super(id);
        this.domain = domain;
        this.recordType = recordType;
        this.data = data;
    }

    public String getDomain() {
        return domain;
    }

    public String getRecordType() {
        return recordType;
    }

    /**
     * The stored array itself is returned, so a change made through it shows up in this record.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public int getTypeCode() {
        return 1;
    }
}
