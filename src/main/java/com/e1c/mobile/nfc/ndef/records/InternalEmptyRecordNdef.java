package com.e1c.mobile.nfc.ndef.records;

/**
 * Empty record (TNF_EMPTY): no id, no payload; it keeps the base type code 6.
 */
@SuppressWarnings("unused")
public class InternalEmptyRecordNdef extends InternalRecordNdef {

    public InternalEmptyRecordNdef() {
        // No id of its own; type code 6 comes from the base class.
        super("");
    }
}
