/*
 * Holds a complete URI string from URI, absolute-URI, package or smart-poster records; its type
 * code is 5.
 */
package com.e1c.mobile.nfc.ndef.records;

@SuppressWarnings("unused")
public class InternalUriRecordNdef extends InternalRecordNdef {

    public final String uri;

    public InternalUriRecordNdef(String id, String uri) {
        super(id);
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public int getTypeCode() {
        return 5;
    }
}
