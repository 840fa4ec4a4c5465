/*
 * Draws a text view: when a content bitmap is set it is painted inside the border; otherwise the
 * native side draws through a graphics wrapper that is acquired for the canvas and freed
 * afterwards. Creation binds the native handle and, on API 28 only, puts the view on a software
 * layer.
 */
package com.app.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

class UIText extends UIView {
    public static native void NativeOnDraw(long nativeView, GraphicsImpl gc, int w, int h);
    public static final Paint layerPaint;
    static {
        // The paint exists only on API 28, the single level that uses it; on every other level it
        // stays null.
        layerPaint =  Build.VERSION.SDK_INT == Build.VERSION_CODES.P ? new Paint() : null;
    }
    public static IView create(long nativeView) {
        UIText view = new UIText();

        // On Android 9 views containing text are rendered on a software layer
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            view.setWillNotCacheDrawing(false);
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, layerPaint);
        }
        view.nativeView = nativeView;
        return view;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        BitmapDrawer contentImage = this.contentImage;
        if(contentImage != null) {
            contentImage.draw(canvas, getWidth() - borderWidth * 2, getHeight() - borderWidth * 2, kind, tintFilter, borderWidth);
        } else {
            GraphicsImpl gc = GraphicsImpl.acquire(canvas);
            NativeOnDraw(nativeView, gc, getWidth(), getHeight());
            gc.free();
        }
    }
}
