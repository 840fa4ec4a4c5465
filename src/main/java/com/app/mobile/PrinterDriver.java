package com.app.mobile;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

public interface PrinterDriver {
    public void prepare() throws ErrorCodeException;
    public void setBitmap(Bitmap bitmap) throws ErrorCodeException;
    public void process(int width, InputStream in, OutputStream out) throws ErrorCodeException;
    public void release() throws ErrorCodeException;
}
