/*
 * Polls the driver's input on its own thread and passes whatever it read to the driver under
 * PrinterDriverZPL.lock.
 */
package com.app.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the printer's answer to ~HS into driver.response (null when there is none) and wakes the
 * waiting driver. The answer is three strings, each ending with ETX.
 */
final class ResponseReader extends Thread {
    public static final int TIMEOUT = 5000;
    public final PrinterDriverZPL driver;

    public ResponseReader(PrinterDriverZPL driver) {
        this.driver = driver;
    }

    @Override
    public void run() {
        byte[] response = null;
        InputStream input = driver.input;
        try {
            if (input != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The 5000 ms deadline counts from the start of run, not from the last byte
                // received.
                long end = System.currentTimeMillis() + TIMEOUT;
                int strings = 0;
                while (strings < 3 && System.currentTimeMillis() < end) {
                    // Polling available() keeps read from blocking past the deadline; with no data
                    // the loop sleeps 10 ms.
                    if (input.available() > 0) {
                        int b = input.read();
                        if (b < 0) break;
                        bytes.write(b);
                        // Byte 3 (ETX) ends a string. After a timeout with two of them, the
                        // partial bytes are still handed over.
                        if (b == 3) strings++;
                    } else {
                        Thread.sleep(10);
                    }
                }
                // No bytes at all leaves response null.
                if (bytes.size() > 0) response = bytes.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This step runs even after an exception, so a waiting driver is always woken, with null
        // in that case.
        synchronized (PrinterDriverZPL.lock) {
            driver.response = response;
            PrinterDriverZPL.lock.notify();
        }
    }
}
