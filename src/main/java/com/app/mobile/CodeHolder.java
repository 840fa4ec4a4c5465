package com.app.mobile;

/** Boxed case number of a contact data kind (ContactManagerImpl.mimeKinds). */
class CodeHolder {
    /**
     * Final, so a holder's code never changes after construction.
     */
    public final int code;

    CodeHolder(int code)
    {
        this.code = code;
    }
}
