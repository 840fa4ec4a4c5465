package com.app.mobile;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.widget.FrameLayout;

/**
 * Camera capture and recording; release should come last, after stop.
 */
public interface VideoCaptureController {
    void init(CaptureActivity activity, FrameLayout container, int cameraId,
              int orientation, int dateFormat, int dateColor, int quality,
              boolean stabilization, int lightMode, String watermarkText,
              boolean edgeDetect);

    /**
     * Saves one captured frame and returns a String; the callback is also handed the frame.
     */
    String saveFrame(Bitmap bitmap, FrameCallback callback, byte[] previewData);

    void setRotation(int degrees);

    void prepareRecorder(MediaRecorder recorder);

    void startRecording(MediaRecorder recorder);

    void stop();

    void startPreview();

    void release();

    boolean isRecording();

    boolean isPaused();

    void onPause();

    void onResume();
}
