package com.app.mobile;

import java.io.IOException;

/**
 * One blocking step of a SimpleSSLSocket: 0 closes it, 1 reads into the transfer buffer, 2 writes
 * the transfer buffer; reads and writes store the byte count (-1 on error) and notify the caller.
 */
final class SocketIoThread extends Thread {
    public final SimpleSSLSocket owner;
    public final int op;

    public SocketIoThread(SimpleSSLSocket owner, int op) {
        this.owner = owner;
        this.op = op;
    }

    @Override
    public void run() {
        SocketTransfer transfer = owner.transfer;
        // The close step takes no transfer lock and notifies no one.
        if (op == 0) {
            try {
                if (owner.input != null) owner.input.close();
                if (owner.output != null) owner.output.close();
                if (owner.socket != null) owner.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared even when a close failed.
            owner.input = null;
            owner.output = null;
            owner.socket = null;
            return;
        }
        synchronized (transfer) {
            try {
                if (op == 1) {
                    // length is the limit going in and the count coming out; read also gives -1 at
                    // the end of the stream.
                    transfer.length = owner.input.read(transfer.buffer, 0, transfer.length);
                } else {
                    owner.output.write(transfer.buffer, 0, transfer.length);
                    owner.output.flush();
                }
            } catch (Exception e) {
                transfer.length = -1;
            }
            // Notified inside the lock after length is set, so the waiting caller sees the result.
            transfer.notify();
        }
    }
}
