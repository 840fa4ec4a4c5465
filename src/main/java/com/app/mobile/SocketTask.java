/*
 * Opens a TLS connection to the owner's host and port on an AsyncTask worker thread and completes
 * the handshake. It then publishes the socket and its two streams on the owner, where
 * SocketIoThread uses them.
 */
package com.app.mobile;

import android.os.AsyncTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Opens the TLS socket of a SimpleSSLSocket off the calling thread and sets its streams.
 */
final class SocketTask extends AsyncTask<Void, Void, Void> {
    public final SimpleSSLSocket owner;

    public SocketTask(SimpleSSLSocket owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(owner.host, owner.port);
            socket.startHandshake();
            // The owner's fields are set only after the handshake succeeds; on any failure they
            // keep their earlier values.
            owner.socket = socket;
            owner.input = socket.getInputStream();
            owner.output = socket.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
