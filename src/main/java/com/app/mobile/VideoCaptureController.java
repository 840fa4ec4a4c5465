/*
 * Declares the camera operations a capture screen uses. They cover setup with camera, quality,
 * size, flash, watermark and rotation options, still capture and frame saving, and flash control.
 * They also cover MediaRecorder preparation and start, camera switching, preview state, and pause,
 * resume and release hooks.
 */
package com.app.mobile;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.widget.FrameLayout;

public interface VideoCaptureController {
    void init(CaptureActivity activity, FrameLayout container, int cameraId,
              int mode, int jpegQuality, int width, int height,
              boolean grayscale, int flashMode, String watermark,
              boolean applyRotation);

    /**
     * Saves one captured frame, turned by the transform, and returns its file path.
     */
    String saveFrame(Bitmap bitmap, PictureTransform transform, byte[] previewData);

    void setFlashMode(int flashMode);

    void prepareRecorder(MediaRecorder recorder);

    void startRecording(MediaRecorder recorder);

    void takePicture();

    void switchCamera();

    void release();

    boolean hasFlashModes();

    boolean isPreviewing();

    void onPause();

    void onResume();
}
