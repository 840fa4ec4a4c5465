/*
 * Drives a ZPL label printer. startJob stores the streams, starts an empty list of stored graphics
 * and checks printer status. Each sendImage encodes a bitmap natively, hex-encodes it and stores
 * it on the printer under a numbered name, recording that name and the bitmap height. newPage
 * prints all stored graphics stacked vertically in one label and then deletes them. endJob does
 * the same, checks status again and flushes. Status checks hand off to a ResponseReader thread
 * through the shared lock.
 */
package com.app.mobile;

import android.graphics.Bitmap;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrinterDriverZPL implements PrinterDriver {
    public OutputStream output = null;

    public InputStream input = null;
    public byte[] response = null;
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Static monitor shared by every instance; waitForStatus waits on it for the reply reader.
     */
    public static final Object lock = new Object();
    /**
     * Graphics stored for the current page, in sending order, as name and height in rows; it is
     * created by startJob, so startJob has to run before sendImage or newPage.
     */
    public ArrayList<Pair<String, Integer>> pageEntries;

    private static native byte[] encodeBitmapToGRF(int[] pixels, int height, int width);

    @Override
    public final void endJob() throws ConnectionException {
        if (output == null) {
            throw new ConnectionException("Output Stream is null", 4);
        }
        newPage();
        // newPage has already cleared the list, so this call returns at once.
        deleteStoredGraphics();
        waitForStatus();
        try {
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void newPage() throws ConnectionException {
        // The label length is the sum of the heights; images of 100 and 150 rows give 250.
        int actualPageHeight = 0;
        for (Pair<String, Integer> page : pageEntries) {
            actualPageHeight += page.second;
        }

        writeString("^XA");
        writeString(String.format("^MN%s", "N"));
        writeString(String.format("^LL%d", actualPageHeight));
        writeString(String.format("^LH%d,%d", 0, 0));
        writeString(String.format("^JU%s", "S"));
        writeString("^XZ");
        writeString("^XA");
        writeString(String.format("^PO%s", "I"));

        int currentY = 0;
        // Images are stacked top to bottom; with heights 100 and 150, the fields start at y 0 and
        // y 100.
        for (Pair<String, Integer> page : pageEntries) {
            writeString(String.format("^FO%d,%d", 0, currentY));
            writeString(String.format("^XG%s%s,%d,%d", "R", page.first, 1, 1));
            writeString("^FS");
            currentY += page.second;
        }
        writeString("^XZ");

        // Clearing after printing resets the names, so the next page starts again at IMAGE1.GRF.
        deleteStoredGraphics();
    }

    @Override
    public final void startJob(int paperSizeCode, InputStream inputStream, OutputStream outputStream) throws ConnectionException {
        output = outputStream;
        input = inputStream;
        if (output == null) {
            throw new ConnectionException("Output Stream is null", 4);
        }
        pageEntries = new ArrayList<>();

        waitForStatus();
    }

    @Override
    public final void sendImage(Bitmap bitmap) throws ConnectionException {
        if (output == null) {
            throw new ConnectionException("Output Stream is null", 4);
        }
        int height = bitmap.getHeight();
        int[] pixelValues = new int[bitmap.getWidth() * height];
        bitmap.getPixels(pixelValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), height);
        byte[] rastersArray = encodeBitmapToGRF(pixelValues, height, bitmap.getWidth());
        int dataLength = rastersArray.length;
        // Gives bytes per row; for example, 8000 bytes over 200 rows gives 40. This relies on the
        // encoder producing rows of equal length.
        int dataWidth = dataLength / height;

        char[] encodedArray = new char[rastersArray.length * 2];
        for (int i = 0; i < rastersArray.length; i++) {
            // Masking with 255 maps a negative byte to 0..255 so both nibble lookups stay in
            // range; byte -1 becomes 255 and is written as FF.
            int data = rastersArray[i] & 255;
            encodedArray[i * 2] = HEX_DIGITS[data >>> 4];
            encodedArray[(i * 2) + 1] = HEX_DIGITS[data & 15];
        }
        String encodedData = new String(encodedArray);

        // The name comes from the current count: the first image on a page is IMAGE1.GRF and the
        // second is IMAGE2.GRF.
        String filename = "IMAGE" + String.valueOf(pageEntries.size() + 1) + ".GRF";
        pageEntries.add(new Pair<>(filename, height));
        writeString(String.format("~DG%s%s,%d,%d,%s\n", "R", filename, dataLength, dataWidth, encodedData));
    }

    public final void writeString(String text) throws ConnectionException {
        try {
            output.write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Error during writing bytes", 4);
        }
    }

    public final void waitForStatus() throws ConnectionException {
        writeString("~HS");
        // Reset first, so a missing reply stays null and surfaces through the caught
        // NullPointerException as code 4.
        response = null;
        ResponseReader reader = new ResponseReader(this);

        synchronized (lock) {
            // The reader is started while lock is held, so a notify that also takes lock cannot
            // run before wait() releases it.
            reader.start();
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String str;
        try {
            str = new String(response, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new ConnectionException("Error during reading bytes", 4);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new ConnectionException("Error during reading bytes", 4);
        }

        // Digit 1 at character 5 or 45 of the reply is reported as out of paper with code 5; a
        // reply shorter than 46 characters makes charAt throw StringIndexOutOfBoundsException,
        // which is not caught here.
        if (Character.getNumericValue(str.charAt(5)) == 1 || Character.getNumericValue(str.charAt(45)) == 1) {
            throw new ConnectionException("Out of paper", 5);
        }
    }

    public final void deleteStoredGraphics() throws ConnectionException {
        // With no stored graphics nothing is written, so calling this twice is harmless.
        if (pageEntries.size() == 0) {
            return;
        }

        writeString("^XA");
        for (Pair<String, Integer> page : pageEntries) {
            writeString(String.format("^ID%s:%s", "R", "R" + page.first));
            writeString("^FS");
        }
        writeString("^XZ");
        pageEntries.clear();
    }
}
