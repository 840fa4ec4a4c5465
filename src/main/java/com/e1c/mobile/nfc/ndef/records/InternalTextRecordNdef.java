/*
 * Holds the decoded text of a well-known text record and its ASCII language code; its type code is
 * 3. The constructor takes the text before the language code.
 */
package com.e1c.mobile.nfc.ndef.records;

@SuppressWarnings("unused")
public class InternalTextRecordNdef extends InternalRecordNdef {

    public final String text;
    public final String languageCode;

    public InternalTextRecordNdef(String id, String text, String languageCode) {
        super(id);
        this.text = text;
        this.languageCode = languageCode;
    }


    public String getLanguageCode() {
        return languageCode;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getTypeCode() {
        return 3;
    }
}
