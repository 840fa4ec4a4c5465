/*
 * Drives a PCL printer by writing escape-sequence strings and raster bytes straight to the
 * connection's output stream. startJob has to come first, because it stores the stream, resets the
 * printer and sends the page size, resolution and raster settings. sendImage encodes a bitmap
 * natively into raster arrays and writes each one behind a length-bearing transfer command.
 * newPage sends a form feed. endJob sends the closing sequences and flushes. Every method other
 * than writeString first checks that output is set and throws code 4 if not.
 */
package com.app.mobile;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverPCL3 implements PrinterDriver {
    public OutputStream output = null;

    private static native byte[][] coloredTIFFEncoding(int[] pixels, int height, int width);

    @Override
    public final void endJob() throws ConnectionException {
        if (output == null) {
            throw new ConnectionException("Output Stream is null", 4);
        }
        writeString("\u001b*rC");
        writeString("\u001b%-12345X");
        writeString("\u001bE");
        try {
            // A failed flush is only printed, so endJob still returns normally.
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void newPage() throws ConnectionException {
        if (output == null) {
            throw new ConnectionException("Output Stream is null", 4);
        }
        writeString("\f");
    }

    @Override
    public final void startJob(int paperSizeCode, InputStream inputStream, OutputStream outputStream) throws ConnectionException {
        // The last enum constant whose code matches wins; an unknown code keeps AUTO.
        PaperSize paperSize = PaperSize.AUTO;
        for (PaperSize size : PaperSize.values()) {
            if (size.code == paperSizeCode) {
                paperSize = size;
            }
        }
        output = outputStream;
        if (output == null) {
            throw new ConnectionException("Output Stream is null", 4);
        }
        writeString("\u001b%-12345X");
        writeString("\u001bE");
        // The chosen enum is turned into the numeric code written by the page size command below;
        // AUTO and any unlisted value get the same code as A4.
        if (paperSize == PaperSize.A4 || paperSize == PaperSize.AUTO) {
            paperSizeCode = 26;
        } else if (paperSize == PaperSize.CUSTOM) {
            paperSizeCode = 101;
        } else if (paperSize == PaperSize.LETTER) {
            paperSizeCode = 2;
        } else if (paperSize == PaperSize.LEGAL) {
            paperSizeCode = 3;
        } else if (paperSize == PaperSize.EXECUTIVE) {
            paperSizeCode = 1;
        } else if (paperSize == PaperSize.A5) {
            paperSizeCode = 25;
        } else if (paperSize == PaperSize.B5) {
            paperSizeCode = 45;
        } else if (paperSize == PaperSize.ENV_10) {
            paperSizeCode = 81;
        } else if (paperSize == PaperSize.ENV_DL) {
            paperSizeCode = 90;
        } else if (paperSize == PaperSize.ENV_C6) {
            paperSizeCode = 92;
        } else if (paperSize == PaperSize.JAPANESE_POSTCARD) {
            paperSizeCode = 71;
        } else if (paperSize == PaperSize.A6) {
            paperSizeCode = 73;
        } else if (paperSize == PaperSize.DBL_JAPANESE_POSTCARD_ROTATED) {
            paperSizeCode = 72;
        } else {
            paperSizeCode = 26;
        }
        writeString(String.format("\u001b&l%dA", paperSizeCode));
        writeString(String.format("\u001b&l%dE", 0));
        writeString(String.format("\u001b&l%dL", 0));
        writeString(String.format("\u001b*t%dR", 300));
        writeString(String.format("\u001b*r%dU", 3));
        writeString("\u001b*r0F");
        writeString("\u001b*r1A");
        writeString(String.format("\u001b*b%dM", 2));
    }

    @Override
    public final void sendImage(Bitmap bitmap) throws ConnectionException {
        String command;
        if (output == null) {
            throw new ConnectionException("Output Stream is null", 4);
        }
        int height = bitmap.getHeight();
        int[] pixelValues = new int[bitmap.getWidth() * height];
        bitmap.getPixels(pixelValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), height);
        int cycle = 1;
        // The native encoder returns a sequence of byte arrays, and each array gets its own
        // length-prefixed transfer command.
        byte[][] rastersArray = coloredTIFFEncoding(pixelValues, height, bitmap.getWidth());
        for (int i = 0; i < rastersArray.length; i++) {
            // Every third array uses the W command and the other arrays use V; six arrays are sent
            // as V, V, W, V, V, W.
            if (cycle != 3) {
                command = "\u001b*b%dV";
            } else {
                command = "\u001b*b%dW";
            }
            // The count in the command has to equal the bytes written next; for example, a
            // 120-byte array is preceded by ESC*b120V.
            writeString(String.format(command, rastersArray[i].length));
            cycle++;
            if (cycle > 3) {
                cycle = 1;
            }
            try {
                output.write(rastersArray[i]);
            } catch (IOException e) {
                e.printStackTrace();
                throw new ConnectionException("Error during writing bytes", 4);
            }
        }
    }

    /**
     * getBytes uses the platform charset; all commands built here are ASCII, so the byte count
     * equals the character count.
     */
    public final void writeString(String text) throws ConnectionException {
        try {
            output.write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Error during writing bytes", 4);
        }
    }
}
