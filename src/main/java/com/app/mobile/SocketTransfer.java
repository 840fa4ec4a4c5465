package com.app.mobile;

/**
 * The request handed from SimpleSSLSocket to its helper thread, and the lock they meet on: port
 * carries the length in and the byte count (or -1) out, host carries the byte buffer.
 */
final class SocketTransfer {
    public final SimpleSSLSocket owner;
    public int port;
    public Object host;

    public SocketTransfer(SimpleSSLSocket owner) {
        this.owner = owner;
    }
}
