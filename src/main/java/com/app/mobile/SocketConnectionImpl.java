/*
 * Wraps one java.net.Socket behind Connection. connect opens it, the stream getters hand out its
 * streams and close drops it. socket is null before connect, after a failed connect and after a
 * successful close, and the stream getters then return null instead of throwing.
 */
package com.app.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP connection to a network printer at host:port.
 */
class SocketConnectionImpl implements Connection {
    public final String host;
    public final int port;
    public Socket socket;

    public SocketConnectionImpl(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean connect() {
        try {
            // Resolves the host and connects in this call, so it blocks until the connection is
            // made or fails.
            socket = new Socket(host, port);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, such as an unknown host or a refused connection, is reported as
            // false.
            return false;
        }
    }

    @Override
    public final boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    @Override
    public final void close() throws ConnectionException {
        try {
            // Closing with no socket does nothing.
            if (socket == null) return;
            socket.close();
            // socket is cleared only after close succeeds. If close throws, the field keeps the
            // socket.
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Closing connection error", 6);
        }
    }

    /**
     * An open connection to the same host and port is the same printer, so it is reused.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof SocketConnectionImpl)) {
            return false;
        }
        SocketConnectionImpl other = (SocketConnectionImpl) obj;
        // Only this side has to be open. A closed connection equals nothing, not even itself.
        return isOpen() && host.equals(other.host) && port == other.port;
    }

    @Override
    public final int hashCode() {
        // Open state is left out, so equal objects share a hash. For example, host "printer" on
        // port 9100 hashes to "printer".hashCode() * 31 + 9100.
        return host.hashCode() * 31 + port;
    }

    @Override
    public final InputStream openInputStream() throws ConnectionException {
        try {
            // null while not connected.
            return socket == null ? null : socket.getInputStream();
        } catch (IOException e) {
            throw new ConnectionException("Error during getting InputStream", 3);
        }
    }

    @Override
    public final OutputStream openOutputStream() throws ConnectionException {
        try {
            return socket == null ? null : socket.getOutputStream();
        } catch (IOException e) {
            throw new ConnectionException("Error during getting OutputStream", 3);
        }
    }
}
