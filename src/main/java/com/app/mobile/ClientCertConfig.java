package com.app.mobile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS settings cached by HTTPConnectionImpl; nativeHandle is the request that currently uses them.
 */
public final class ClientCertConfig {
    public HostnameVerifier hostnameVerifier;
    public SSLSocketFactory socketFactory;
    public long lastUsed;
    /**
     * Volatile, so a change of the owning request is seen across threads.
     */
    public volatile long nativeHandle;
}
