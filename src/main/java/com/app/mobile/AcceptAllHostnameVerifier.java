package com.app.mobile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Hostname check used when the request allows bad hosts.
 */
public final class AcceptAllHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Every hostname passes, whatever names the session's certificate holds.
        return true;
    }
}
