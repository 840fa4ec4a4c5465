/*
 * Shows a camera preview in a texture view that is sized to the preview's aspect ratio. setSizes
 * supplies the supported sizes, resets the chosen sizes and registers the view as its own texture
 * listener. When the texture appears or resizes, configureTransform picks a preview size, computes
 * the layout size that onMeasure then enforces, and opens a capture session. Once layoutSize is
 * set, later calls do nothing until setSizes or texture destruction clears it.
 */
package com.app.mobile;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener {
    public final CameraNewImpl camera;
    public Size[] sizes;
    public Point layoutSize;
    public Size previewSize;
    public int viewWidth, viewHeight;

    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Compares short-to-long side ratios, so orientation does not affect matching, and skips sizes
     * above 1920x1080. The first pass finds the smallest ratio difference. The second keeps only
     * sizes with exactly that difference and splits them by whether they cover the view in either
     * orientation. It returns the minimum covering size by SizeComparator(0), or else the maximum
     * non-covering one.
     */
    public static Size chooseOptimalSize(Size[] sizes, int width, int height) {
        boolean viewPortrait = width < height;
        float sourceRatio = viewPortrait ? ((float) width / height) : ((float) height / width);
        ArrayList<Size> bigEnough = new ArrayList<>();
        ArrayList<Size> notBigEnough = new ArrayList<>();
        float diff = Float.MAX_VALUE;
        for (Size size : sizes) {
            if (size.getWidth() > 1920 || size.getHeight() > 1080) continue;
            boolean portrait = size.getWidth() < size.getHeight();
            float ratio = portrait ? ((float) size.getWidth() / size.getHeight()) : ((float) size.getHeight() / size.getWidth());
            float currentDiff = Math.abs(sourceRatio - ratio);
            if (currentDiff < diff) diff = currentDiff;
        }
        for (Size size : sizes) {
            if (size.getWidth() > 1920 || size.getHeight() > 1080) continue;
            boolean portrait = size.getWidth() < size.getHeight();
            float ratio = portrait ? ((float) size.getWidth() / size.getHeight()) : ((float) size.getHeight() / size.getWidth());
            float currentDiff = Math.abs(sourceRatio - ratio);
            if (currentDiff == diff) {
                // Example: for a 1080x2340 view, 1920x1080 passes the rotated test (1920 >= 1080
                // and 1080 >= 1080). 1280x720 does not, since 720 is below both 1080 and 1920.
                if ((viewPortrait == portrait && (size.getWidth() >= width || size.getWidth() >= 1920) && (size.getHeight() >= height || size.getHeight() >= 1080)) ||
                        ((size.getWidth() >= height || size.getWidth() >= 1080) && (size.getHeight() >= width || size.getHeight() >= 1920))) {
                    bigEnough.add(size);
                } else {
                    notBigEnough.add(size);
                }
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeComparator(0));
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeComparator(0));
        } else {
            // Reached when no size matched the best difference, as when none fits 1920x1080. The
            // first size within the cap is used, else sizes[0], which throws for an empty array.
            for (Size size : sizes) {
                if (size.getWidth() <= 1920 && size.getHeight() <= 1080)
                    return size;
            }
            return sizes[0];
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width, height;
        if (layoutSize == null) {
            width = View.MeasureSpec.getSize(widthMeasureSpec);
            height = View.MeasureSpec.getSize(heightMeasureSpec);
        } else {
            width = layoutSize.x;
            height = layoutSize.y;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        configureTransform(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        previewSize = null;
        layoutSize = null;
        // Returning true lets the TextureView release the texture, and clearing both sizes makes
        // the next available texture recompute them.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void configureTransform(int width, int height) {
        // A later texture resize, such as one caused by the requestLayout below, neither
        // recomputes the size nor reopens the session.
        if (layoutSize != null) return;
        viewWidth = width;
        viewHeight = height;
        if (previewSize == null)
            previewSize = chooseOptimalSize(sizes, width, height);
        int previewWidth = previewSize.getWidth(), previewHeight = previewSize.getHeight();
        // Turns the preview to the view's orientation, then scales it to fit inside the view.
        // Example: for a 1080x2340 view, a 1920x1080 preview becomes 1080x1920, and scale =
        // min(2340/1920, 1080/1080) = 1.
        if ((previewHeight < previewWidth && height > width) || (previewHeight > previewWidth && height < width)) {
            previewWidth = previewSize.getHeight();
            previewHeight = previewSize.getWidth();
        }
        float scale = Math.min((float) height / previewHeight, (float) width / previewWidth);
        previewHeight *= scale;
        previewWidth *= scale;
        Point viewSize = new Point();
        // The shorter side always goes to x, so the layout is never wider than tall.
        if (previewHeight < previewWidth) {
            viewSize.x = previewHeight;
            viewSize.y = previewWidth;
        } else {
            viewSize.x = previewWidth;
            viewSize.y = previewHeight;
        }
        layoutSize = viewSize;
        requestLayout();
        if (camera.cameraDevice == null) return;
        // The buffer takes camera.previewView's preview size, and the session gets the preview
        // surface plus the image reader's surface when one exists.
        Size previewSize = camera.previewView.getPreviewSize();
        if (previewSize == null) return;
        try {
            SurfaceTexture texture = camera.previewView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            camera.requestBuilder = camera.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            camera.requestBuilder.addTarget(previewSurface);
            camera.cameraDevice.createCaptureSession(camera.imageReader != null ?
                            Arrays.asList(previewSurface, camera.imageReader.getSurface()) :
                            Arrays.asList(previewSurface),
                    new CameraSessionCallback(camera, 0), null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // An access failure ends the activity, passing the stack trace text to finishWithUri.
            camera.activity.finishWithUri(Utils.stackTraceToString(e));
        }
    }

    public void setSizes(Size[] sizes) {
        this.sizes = sizes;
        previewSize = null;
        layoutSize = null;
        setSurfaceTextureListener(this);
    }

    public CameraPreview(CaptureActivity context, CameraNewImpl camera) {
        super(context);
        this.camera = camera;
    }
}
