/*
 * Fits the largest box of the video's aspect ratio inside the size offered by the measure specs.
 * videoWidth and videoHeight must be set before measuring for the view to take any space.
 */
package com.app.mobile;

import android.view.TextureView;
import android.view.View;

/**
 * Shows the recorded video, measured to the video's shape within the space offered; 0x0 until the video size is known.
 */
public final class VideoTextureView extends TextureView {

    public int videoWidth;
    public int videoHeight;

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean hasVideoSize;
        int width;
        int height;
        if (videoWidth > 0 && videoHeight > 0) {
            hasVideoSize = true;
        } else {
            hasVideoSize = false;
        }
        if (hasVideoSize) {
            // Only the spec sizes are used and their modes are ignored, so an offered size of 0
            // yields 0x0.
            width = View.MeasureSpec.getSize(widthMeasureSpec);
            height = View.MeasureSpec.getSize(heightMeasureSpec);
            float scaleX = (float)width / (float)videoWidth;
            float scaleY = (float)height / (float)videoHeight;
            // Example: 1080x1920 of space and a 1920x1080 video give scales 0.5625 and about 1.78;
            // the smaller wins, so the view measures 1080x607.
            float scale = Math.min(scaleX, scaleY);
            setMeasuredDimension((int)((float)videoWidth * scale), (int)((float)videoHeight * scale));
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    public VideoTextureView(android.content.Context context) {
        super(context);
    }
}
