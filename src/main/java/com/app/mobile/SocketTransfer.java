package com.app.mobile;

/**
 * The request handed from SimpleSSLSocket to its helper thread, and the lock they meet on: length
 * carries the length in and the byte count (or -1) out, buffer carries the bytes.
 */
final class SocketTransfer {
    public final SimpleSSLSocket owner;
    public int length;
    /**
     * Must hold at least length bytes for a read or a write.
     */
    public byte[] buffer;

    public SocketTransfer(SimpleSSLSocket owner) {
        this.owner = owner;
    }
}
