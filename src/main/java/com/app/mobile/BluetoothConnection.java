/*
 * Wraps an RFCOMM Bluetooth socket to one device address behind the Connection interface. connect
 * first makes sure the adapter is on: if it is off, it asks the user from the UI thread and blocks
 * on the shared App.activityResultLock until an answer is given. It then opens a serial-port
 * socket, and the stream and close methods all work on that socket. The static adapter and
 * receiver are shared by every instance, and onPrinterFound passes discovered devices to native
 * code.
 */
package com.app.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BluetoothConnection implements Connection {
    public static final BluetoothAdapter adapter;
    public static final BluetoothAndDownloadReceiver receiver;
    public static boolean discoveryActive;

    static {
        adapter = BluetoothAdapter.getDefaultAdapter();
        receiver = new BluetoothAndDownloadReceiver(0);
    }

    public BluetoothDevice device;
    public BluetoothSocket socket;
    public final String address;

    public BluetoothConnection(String address) {
        this.address = address;
    }

    public static void onPrinterFound(long cbAddr, String name, String addressStr) {
        nativeOnPrinterFound(name, addressStr, cbAddr);
    }

    @Override
    public final boolean connect() {
        try {
            if (!adapter.isEnabled()) {
                // The shared lock is marked as signaled before the request is posted, and await
                // then blocks this thread until the answer is delivered.
                SignalLock lock = App.activityResultLock;
                synchronized (lock) {
                    lock.signaled = true;
                }

                // ask the user to enable Bluetooth and wait for the answer
                App.sActivity.runOnUiThread(new AppActionRunnable(3));
                lock.await();
            }
            // Checked again after the user's answer, so a declined request returns false.
            boolean btEnabled = adapter.isEnabled();

            if (!btEnabled) {
                return false;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }

        try {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            if (device != null) {
                // serial port profile
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                // Blocks until the socket connects or an IOException is thrown.
                socket.connect();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean isOpen() {
        // Reflects only whether a socket has been assigned, not whether the link is still alive.
        return socket != null;
    }

    @Override
    public final void close() throws ConnectionException {
        try {
            if (socket == null) return;
            socket.getOutputStream().close();
            socket.getInputStream().close();
            socket.close();
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Closing connection error", 6);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof BluetoothConnection)) {
            return false;
        }
        BluetoothConnection other = (BluetoothConnection) obj;
        // Requires this connection to be open and both addresses to match; the other connection's
        // open state is not checked.
        return isOpen() && address.equals(other.address);
    }

    @Override
    public final InputStream openInputStream() throws ConnectionException {
        if (socket != null) {
            try {
                return socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                throw new ConnectionException("Error during getting InputStream", 3);
            }
        }
        return null;
    }

    @Override
    public final OutputStream openOutputStream() throws ConnectionException {
        if (socket != null) {
            try {
                return socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                throw new ConnectionException("Error during getting OutputStream", 3);
            }
        }
        return null;
    }

    private static native void nativeOnPrinterFound(String name, String address, long cbAddr);

}
