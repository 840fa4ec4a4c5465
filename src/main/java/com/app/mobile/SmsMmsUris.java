package com.app.mobile;

import android.net.Uri;

/** Content URIs of the system SMS and MMS providers read by SMSLogImpl. */
class SmsMmsUris {
    /**
     * Parsed once at class load and shared.
     */
    public static final Uri SMS_URI = Uri.parse("content://sms");
    public static final Uri MMS_URI = Uri.parse("content://mms");
}
