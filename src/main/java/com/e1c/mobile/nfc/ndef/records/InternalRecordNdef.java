/*
 * Serializable base record that holds the record id. Its type code is 6 unless a subclass
 * overrides getTypeCode.
 */
package com.e1c.mobile.nfc.ndef.records;

import java.io.Serializable;

@SuppressWarnings("unused")
public class InternalRecordNdef implements Serializable {

    public final String id;

    public InternalRecordNdef(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public int getTypeCode() {
        return 6;
    }
    
}
