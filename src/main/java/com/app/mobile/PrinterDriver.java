/*
 * Printer back end over an input and output stream: a job starts with a paper size code, takes
 * images and page breaks, and ends; any step may throw ConnectionException.
 */
package com.app.mobile;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

public interface PrinterDriver {
    public void startJob(int paperSizeCode, InputStream inputStream, OutputStream outputStream) throws ConnectionException;
    public void sendImage(Bitmap bitmap) throws ConnectionException;
    public void newPage() throws ConnectionException;
    public void endJob() throws ConnectionException;
}
