package com.app.mobile;

import android.view.TextureView;
import android.view.View;

public final class VideoSurfaceCallback extends TextureView {

    public int videoWidth;
    public int videoHeight;

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean isLandscape;
        int width;
        int height;
        if (videoWidth > 0 && videoHeight > 0) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        if (isLandscape) {
            width = View.MeasureSpec.getSize(widthMeasureSpec);
            height = View.MeasureSpec.getSize(heightMeasureSpec);
            float scaleX = (float)width / (float)videoWidth;
            float scaleY = (float)height / (float)videoHeight;
            float scale = Math.min(scaleX, scaleY);
            setMeasuredDimension((int)((float)videoWidth * scale), (int)((float)videoHeight * scale));
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    public VideoSurfaceCallback(android.content.Context context) {
        super(context);
    }
}
