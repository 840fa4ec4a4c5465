package com.app.mobile;

import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/**
 * Wraps an SSLSocket whose blocking I/O runs on helper threads; callers block on the shared
 * transfer object until the helper notifies it.
 */
class SimpleSSLSocket {
    public int port;
    public String host;
    public SSLSocket socket;
    public final SocketTransfer transfer = new SocketTransfer(this);
    public OutputStream output;
    public InputStream input;

    public SimpleSSLSocket() {
    }

    public boolean Connect(String host, int port) {
        this.host = host;
        this.port = port;
        try {
            var task = new SocketTask(this);
            task.execute();
            task.get();
        } catch (Exception ex) {
            return false;
        }
        // Success means the connect task set both streams, not just that it finished without
        // throwing.
        return output != null && this.input != null;
    }

    public void Disconnect() {
        new SocketIoThread(this, 0).start();
    }

    public synchronized int ReadBytes(byte[] buffer, int length) {
        int result = -1;
        if (this.isReadable()) {
            // The method lock serialises reads and sends, so only one request uses the transfer
            // fields at a time; the transfer lock alone is released by wait.
            synchronized (this.transfer) {
                // The transfer fields carry the request in and the byte count out: length holds
                // the length, then the result.
                this.transfer.length = length;
                this.transfer.buffer = buffer;
                new SocketIoThread(this, 1).start();

                try {
                    this.transfer.wait();
                } catch (InterruptedException interruptedException) {
                }

                result = this.transfer.length;
            }
        }
        return result;
    }

    public synchronized int SendBytes(byte[] buffer, int length) {
        int result = -1;
        if (this.isWritable()) {
            synchronized (this.transfer) {
                this.transfer.length = length;
                // The buffer is cloned so the caller may reuse its array while the helper thread
                // writes.
                this.transfer.buffer = buffer.clone();
                new SocketIoThread(this, 2).start();

                try {
                    this.transfer.wait();
                } catch (InterruptedException interruptedException) {
                }

                result = this.transfer.length;
            }
        }
        return result;
    }

    public boolean isReadable() {
        return input != null;
    }

    public boolean isWritable() {
        return output != null;
    }
}
