/*
 * Static facade that native printing code calls in a fixed order. connectToPrinter picks a driver
 * by printerType and opens or reuses the connection held in PrinterConnectionHolder. startPrinting
 * then hands that connection's streams to the driver, sendImageToPrinter and newPage add content,
 * and endPrinting finishes the job and closes the connection. The job methods return 0 on success
 * or the code carried by a ConnectionException.
 */
package com.app.mobile;

import android.graphics.Bitmap;

import java.io.OutputStream;

class PrintToolsImpl {
    public static int paperSizeCode;
    public static PrinterDriver driver;

    public static boolean connectToPrinter(String hostnameAddress, String service, int port, int connectionType, int paperSize, int printerType) {
        // Stored for startPrinting, which passes it to the driver's startJob.
        paperSizeCode = paperSize;
        PrinterDriver newDriver;
        switch (printerType) {
            case 0:
                newDriver = new PrinterDriverPCL3();
                break;
            case 1:
                newDriver = new PrinterDriverZPL();
                break;
            default:
                return false;
        }
        // The driver is replaced before connecting, so it changes even when this call later
        // returns false.
        driver = newDriver;
        try {
            Connection connection = null;
            if (connectionType == 0) {
                connection = new BluetoothConnection(service);
            } else if (connectionType == 1) {
                connection = new SocketConnectionImpl(service, port);
            }
            // A connectionType other than 0 or 1 leaves connection null: the call returns false
            // and the held connection stays as it was.
            if (connection != null) {
                if (PrinterConnectionHolder.current != null) {
                    // A new connection equal to the held one counts as already connected; the new
                    // object is dropped and the held one stays open.
                    if (PrinterConnectionHolder.current.equals(connection)) {
                        return true;
                    }
                    try {
                        // The old connection is closed even if the new connect then fails, so it
                        // is no longer held.
                        PrinterConnectionHolder.current.close();
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    }
                    PrinterConnectionHolder.current = null;
                }
                if (connection.connect()) {
                    PrinterConnectionHolder.current = connection;
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static int disconnectLastConnection() {
        try {
            if (PrinterConnectionHolder.current != null) {
                PrinterConnectionHolder.current.close();
            }
            return 0;
        } catch (ConnectionException e) {
            return e.code;
        }
    }

    public static int endPrinting() {
        try {
            // The driver writes its closing commands before the connection under it is closed.
            driver.endJob();
            if (PrinterConnectionHolder.current != null) {
                PrinterConnectionHolder.current.close();
            }
            return 0;
        } catch (ConnectionException e) {
            return e.code;
        }
    }

    public static int startPrinting() {
        try {
            Connection connection = PrinterConnectionHolder.current;
            // With no held connection, both streams are null, and the startJob of both drivers
            // then throws code 4, which is returned here.
            OutputStream outputStream = connection == null ? null : connection.openOutputStream();
            driver.startJob(paperSizeCode, connection == null ? null : connection.openInputStream(), outputStream);
            return 0;
        } catch (ConnectionException e) {
            return e.code;
        }
    }

    public static int newPage() {
        try {
            driver.newPage();
            return 0;
        } catch (ConnectionException e) {
            return e.code;
        }
    }

    public static int sendImageToPrinter(Bitmap bitmap) {
        try {
            driver.sendImage(bitmap);
            return 0;
        } catch (ConnectionException e) {
            return e.code;
        }
    }

    public static int startSearchingPrinters(long searchCallback) {
        try {
            PrinterConnectionHolder.startDiscovery(searchCallback);
            return 0;
        } catch (ConnectionException e) {
            return e.code;
        }
    }
}
