/*
 * Captures photos and videos through the Camera2 API and turns each JPEG into a saved, optionally
 * rotated and watermarked file. Static helpers query the camera service on App.sActivity for
 * Camera2 support, camera ids by facing and JPEG sizes. An instance is driven in order: init
 * stores settings and picks a camera id, onResume starts a background handler thread and calls
 * openCamera, and onPause or release closes the session, device and reader under cameraLock. In
 * photo mode takePicture sends an autofocus trigger, the ImageReader delivers the JPEG to
 * onImageAvailable, which decodes it and posts a PictureTask to the UI thread, and saveFrame
 * writes the file. In video mode prepareRecorder configures a MediaRecorder and startRecording
 * opens a recording session, sharing requestBuilder, captureSession and backgroundHandler with the
 * photo path.
 */
package com.app.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import tasks.PictureTask;

/**
 * Image and video capturing through the Camera2 API.
 */
public class CameraNewImpl implements VideoCaptureController, ImageReader.OnImageAvailableListener {
    /**
     * A missing camera service, an empty camera list or any exception while reading
     * characteristics all give false.
     */
    public static boolean isCamera2ApiSupported() {
        final CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);

        if (manager == null)
            return false;

        try {
            final String[] cameras = manager.getCameraIdList();

            if (cameras.length > 0) {
                final Integer level = manager.getCameraCharacteristics(cameras[0]).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Only the first listed camera is checked. A null or legacy level counts as
                // unsupported.
                return level != null && level != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * findCameraId accepts any camera for facings other than 0 and 1, so for those values this is
     * true whenever at least one camera exists.
     */
    public static boolean isSpecificDeviceCameraSupported(int requestedFacing) {
        return findCameraId(requestedFacing) != null;
    }

    /**
     * Returns a flat array holding the count n, then n width/height pairs in getOutputSizes order;
     * for example 4000x3000 and 1920x1080 give {2, 4000, 3000, 1920, 1080}. Returns null when no
     * camera matches, the service or map is missing, or a query throws.
     */
    public static int[] getSupportedCameraResolutions(int requestedFacing) {
        final String cameraId = findCameraId(requestedFacing);

        if (cameraId != null) {
            final CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);

            if (manager != null) {
                try {
                    final StreamConfigurationMap sizes = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    if (sizes != null) {
                        final Size[] photoSizes = sizes.getOutputSizes(ImageFormat.JPEG);
                        final int[] outSizes = new int[1 + photoSizes.length * 2];
                        outSizes[0] = photoSizes.length;

                        for (int i = 0; i < photoSizes.length; ++i) {
                            outSizes[1 + i * 2] = photoSizes[i].getWidth();
                            outSizes[1 + i * 2 + 1] = photoSizes[i].getHeight();
                        }

                        return outSizes;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * True only for more than one camera id; an access failure counts as false.
     */
    public static boolean hasSeveralCameras() {
        final CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);

        if (manager == null)
            return false;

        try {
            return manager.getCameraIdList().length > 1;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Facing 0 maps to the back lens and 1 to the front lens. Any other value leaves lensFacing
     * null, so the first listed id is returned. Otherwise the result is the first id in
     * getCameraIdList order whose facing matches, or null when none matches or access fails.
     */
    public static String findCameraId(int facing) {
        final CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);

        if (manager != null) {
            final Integer lensFacing;

            switch (facing) {
                case 0:
                    lensFacing = CameraCharacteristics.LENS_FACING_BACK;
                    break;
                case 1:
                    lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
                    break;
                default:
                    lensFacing = null;
                    break;
            }

            try {
                String retId = null;

                for (final String id : manager.getCameraIdList()) {
                    final Integer idFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);

                    // A camera that reports no facing is skipped unless any facing is accepted.
                    if (lensFacing == null || (idFacing != null && lensFacing.compareTo(idFacing) == 0)) {
                        retId = id;
                        break;
                    }
                }

                return retId;
            } catch (CameraAccessException ignored) {
            }
        }

        return null;
    }

    /**
     * Draws src through matrix onto a new bitmap sized to the mapped bounds, then draws watermark
     * text at the bottom right. It returns null after the third OutOfMemoryError. watermark must
     * not be null, because isEmpty is called on it.
     */
    public static Bitmap rotateAndWatermark(Bitmap src, Matrix matrix, String watermark) {
        int resultWidth = src.getWidth();
        int resultHeight = src.getHeight();
        final RectF rect = new RectF(0, 0, resultWidth, resultHeight);
        Bitmap result = null;
        RectF destRect = null;
        int errCount = 0;
        // This is the same object as matrix, so the 0.75 shrink applied after an OutOfMemoryError
        // also changes the caller's matrix.
        Matrix matrixCopy = matrix;

        // On OutOfMemoryError the result is scaled down, up to three attempts.
        do {
            // The result size is taken from the mapped bounds, so a 90 degree rotation of
            // 4000x3000 yields a 3000x4000 bitmap. The mapped rect may start at a negative left or
            // top.
            if (matrixCopy != null) {
                destRect = new RectF();
                matrixCopy.mapRect(destRect, rect);
                resultWidth = Math.round(destRect.width());
                resultHeight = Math.round(destRect.height());
            }

            try {
                result = Bitmap.createBitmap(resultWidth, resultHeight, src.getConfig());
            } catch (OutOfMemoryError e) {
                // The first two failures each shrink by 0.75 and retry, and the third returns
                // null. With no matrix, 4000x3000 becomes 3000x2250, then 2250x1688.
                if (++errCount > 2)
                    return null;

                App.NativeOnLowMemory();
                System.gc();

                if (matrixCopy == null)
                    matrixCopy = new Matrix();
                matrixCopy.postScale(0.75f, 0.75f);
            }
        } while (result == null);

        result.setDensity(src.getDensity());
        final Canvas canvas = new Canvas(result);

        // destRect is set whenever a matrix was used, including one created after a failure.
        // Translating by minus left and top moves the mapped image back inside the bitmap.
        if (destRect != null) {
            canvas.translate(-destRect.left, -destRect.top);
            canvas.concat(matrixCopy);
        }

        canvas.drawBitmap(src, 0, 0, null);

        if (!watermark.isEmpty()) {
            final TextPaint watermarkTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            watermarkTextPaint.setColor(Color.YELLOW);
            watermarkTextPaint.setShadowLayer(1, 1, 1, Color.argb(1, 0xff, 0x8c, 0));
            // Text and margin scale with the shorter side over 288. For 3000x4000 the scale is
            // about 10.42, the text size is (int)(125.0 + 0.5) = 125 and the margin is (int)(83.3
            // + 0.5) = 83.
            final float placeScale = (resultWidth < resultHeight ? resultWidth : resultHeight) / 288f;
            watermarkTextPaint.setTextSize((int) (12 * placeScale + 0.5f));

            final int marginSize = (int) (placeScale * 8 + 0.5f);
            // The layout spans the bitmap width minus both margins, and ALIGN_OPPOSITE pushes each
            // line to the far edge for left-to-right text.
            final int width = canvas.getWidth() - marginSize * 2;
            final StaticLayout watermarkTextLayout = new StaticLayout(watermark, watermarkTextPaint, width, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);

            final float top = resultHeight - watermarkTextLayout.getHeight() - marginSize;
            // Clearing the matrix drops the rotation, so the text is drawn upright in bitmap
            // coordinates. The translate puts the layout's left edge one margin in and its bottom
            // one margin above the bottom edge.
            canvas.setMatrix(null);
            canvas.translate(resultWidth - width - marginSize, top);
            watermarkTextLayout.draw(canvas);
        }

        // Detaches the bitmap so the canvas no longer refers to it.
        canvas.setBitmap(null);

        return result;
    }

    /**
     * Changes the builder only when the camera reports a flash: mode 0 turns flash off with
     * auto-exposure on, 1 always fires, and any other value uses auto flash. Without a flash the
     * builder keeps its existing exposure and flash values.
     */
    public final void applyFlashSettings(CaptureRequest.Builder builder) {
        if (this.flashSupported) {
            switch (this.flashMode) {
                case 0:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                    break;
                case 1:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
                    break;
                default:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
                    break;
            }
        }
    }

    /**
     * The cancel trigger is sent as a single capture first. The repeating request then carries the
     * idle trigger, so the focus scan is not restarted on every frame. The order matters: the
     * builder is shared, so both values must be set before each build.
     */
    public static void resumeRepeating(CameraNewImpl cameraNewImpl) {
        // Does nothing until a session exists.
        if (cameraNewImpl.captureSession != null) {
            try {
                cameraNewImpl.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                cameraNewImpl.applyFlashSettings(cameraNewImpl.requestBuilder);
                cameraNewImpl.captureSession.capture(cameraNewImpl.requestBuilder.build(), cameraNewImpl.captureCallback, cameraNewImpl.backgroundHandler);
                // Returns focus to the preview state (0) that takePicture switched to locked (1).
                cameraNewImpl.focusState = 0;
                cameraNewImpl.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                cameraNewImpl.captureSession.setRepeatingRequest(cameraNewImpl.requestBuilder.build(), cameraNewImpl.captureCallback, cameraNewImpl.backgroundHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public FrameLayout container;
    public CaptureActivity activity;
    public CameraPreview previewView;
    public ImageReader imageReader;
    /**
     * Single permit: openCamera takes it before asking for the device, and release blocks on it
     * while closing session, device and reader.
     */
    public final Semaphore cameraLock = new Semaphore(1);
    public CameraCaptureSession captureSession;
    public CameraDevice cameraDevice;
    public String cameraId;
    public Handler backgroundHandler;
    public HandlerThread handlerThread;
    public boolean flashSupported;
    public boolean previewing;
    /**
     * One builder is shared by the preview, the focus triggers and flash changes, so values set by
     * one caller stay in later builds.
     */
    public CaptureRequest.Builder requestBuilder;
    public int focusState = 0; // 0 - Preview, 1 - Locked.
    public Size[] videoSizes;
    public int flashMode;
    public String watermark;
    public boolean backFacing;
    public boolean focusSupported;
    public boolean autoFocusSupported;
    public boolean monochrome;
    /**
     * 0 selects the photo path in openCamera; any other value selects video.
     */
    public int captureMode;
    public int targetWidth;
    public int targetHeight;
    /**
     * Used as the JPEG compression quality, and prepareRecorder picks the high quality profile
     * only when it is 0.
     */
    public byte jpegQuality;
    public boolean needsRotation;
    public Integer lastAfState;
    public final Handler mainHandler = new Handler();
    public final CameraRunnable focusTask = new CameraRunnable(this, 1);
    /**
     * One shared instance receives the results of every capture and repeating request.
     */
    public final CameraCaptureCallback captureCallback = new CameraCaptureCallback(this, 0);

    /**
     * Only stores settings; the camera is opened later by onResume. cameraId is null when no
     * camera matches the facing.
     */
    @Override
    public final void init(CaptureActivity captureActivity, FrameLayout viewContainer, int usedFacing, int usedCaptureMode, int usedJpegQuality, int width, int height, boolean useMonochrome, int usedFlashMode, String usedWatermark, boolean imageNeedsRotation) {
        activity = captureActivity;
        container = viewContainer;
        captureMode = usedCaptureMode;
        jpegQuality = (byte) usedJpegQuality;
        targetWidth = width;
        targetHeight = height;
        monochrome = useMonochrome;
        flashMode = usedFlashMode;
        watermark = usedWatermark;
        needsRotation = imageNeedsRotation;
        cameraId = findCameraId(usedFacing);
    }

    /**
     * The thread is created only when no handler exists, so repeated resumes reuse it. Camera
     * callbacks and the image listener all run on this handler.
     */
    @Override
    public final void onResume() {
        if (backgroundHandler == null) {
            handlerThread = new HandlerThread("CameraHandlerThread");
            handlerThread.start();
            backgroundHandler = new Handler(handlerThread.getLooper());
        }
        openCamera(cameraId);
    }

    /**
     * release runs first, while the handler still exists. Pending messages are then dropped and
     * join waits for the looper thread to end; an interrupt during the wait is ignored and the
     * references are still cleared.
     */
    @Override
    public final void onPause() {
        release();

        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacksAndMessages(null);
            backgroundHandler = null;

            handlerThread.quitSafely();
            try {
                handlerThread.join();
            } catch (InterruptedException ignored) {
            }
            handlerThread = null;
        }
    }

    /**
     * Clears previewing and posts a CameraRunnable to the UI thread, then closes the session,
     * device and reader in that order under cameraLock, and finally removes the preview view. Each
     * step checks its field first, so a second call repeats none of this work.
     */
    @Override
    public final void release() {
        if (previewing) {
            previewing = false;
            activity.runOnUiThread(new CameraRunnable(this, 0));
        }

        if (cameraLock != null) {
            try {
                cameraLock.acquire();

                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }

                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }

                if (imageReader != null) {
                    imageReader.close();
                    imageReader = null;
                }
            } catch (InterruptedException ignored) {
            } finally {
                cameraLock.release();
            }
        }

        if (container != null && previewView != null) {
            container.removeView(previewView);
            previewView = null;
        }
    }

    @Override
    public final boolean hasFlashModes() {
        return flashSupported;
    }

    @Override
    public final boolean isPreviewing() {
        return previewing;
    }

    /**
     * Closes the preview session because recording needs a new session that includes the recorder
     * surface, which startRecording builds.
     */
    @Override
    public final void prepareRecorder(MediaRecorder recorder) {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        int id = 0;

        try {
            // A non-numeric camera id leaves id at 0, so profile lookup falls back to the first
            // camera.
            id = Integer.parseInt(cameraId);
        } catch (NumberFormatException ignored) {
        }

        CamcorderProfile profile = CamcorderProfile.get(id, jpegQuality == 0 ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW);

        // With no profile, the first camera's low profile is used, forced to MPEG-4 at 15 fps.
        if (profile == null) {
            profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
            profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            profile.videoFrameRate = 15;
        }

        // When the profile size is not among the recorder sizes, the size with the same
        // orientation and the nearest area is taken. For profile 1920x1080 (area 2073600),
        // 1280x720 differs by 1152000 and 2560x1440 by 1612800, so 1280x720 wins. Square sizes
        // count as not horizontal, ties keep the earlier size, and with no size of matching
        // orientation the profile is left as is.
        if (videoSizes != null) {
            boolean isValidSize = false;

            for (final Size size : videoSizes) {
                if (size.getWidth() == profile.videoFrameWidth && size.getHeight() == profile.videoFrameHeight) {
                    isValidSize = true;
                    break;
                }
            }

            if (!isValidSize) {
                Size minimalSize = null;
                final boolean isHorizontal = profile.videoFrameWidth > profile.videoFrameHeight;
                final long profileArea = profile.videoFrameWidth * profile.videoFrameHeight;
                long minimalDiff = 0;

                for (final Size size : videoSizes) {
                    if (isHorizontal == size.getWidth() > size.getHeight()) {
                        final long diff = Math.abs(profileArea - size.getWidth() * size.getHeight());

                        if (minimalSize == null || diff < minimalDiff) {
                            minimalDiff = diff;
                            minimalSize = size;
                        }
                    }
                }

                if (minimalSize != null) {
                    profile.videoFrameWidth = minimalSize.getWidth();
                    profile.videoFrameHeight = minimalSize.getHeight();
                }
            }
        }

        recorder.setProfile(profile);
        recorder.setOrientationHint(CaptureActivity.computeRotation(backFacing));
    }

    /**
     * Does nothing until the preview has a size. It replaces the shared builder with a record
     * template aimed at both the preview and recorder surfaces. MediaRecorder only provides its
     * surface after prepare, so the recorder must already be prepared.
     */
    @Override
    public final void startRecording(MediaRecorder recorder) {
        final Size previewSize = previewView.getPreviewSize();

        if (previewSize != null) {
            final SurfaceTexture texture = previewView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            try {
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                final Surface previewSurface = new Surface(texture);
                requestBuilder.addTarget(previewSurface);
                requestBuilder.addTarget(recorder.getSurface());
                // CameraSessionCallback receives the configured session on the background handler.
                cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorder.getSurface()), new CameraSessionCallback(this, 1), backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works only while previewing and with more than one camera. It moves to the next id in list
     * order, wrapping around, so with ids {"0", "1", "2"} a current "2" becomes "0". An id not
     * found in the list leaves everything unchanged.
     */
    @Override
    public final void switchCamera() {
        if (previewing) {
            final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

            if (manager != null) {
                try {
                    final String[] cameraIds = manager.getCameraIdList();

                    if (cameraIds.length > 1) {
                        for (int i = 0; i < cameraIds.length; ++i) {
                            if (cameraIds[i].compareTo(cameraId) == 0) {
                                release();
                                cameraId = cameraIds[(i + 1) % cameraIds.length];
                                openCamera(cameraId);
                                break;
                            }
                        }
                    }
                } catch (CameraAccessException ignored) {
                }
            }
        }
    }

    /**
     * Needs an open session and builder. The START trigger stays in the shared builder, and
     * focusState stays 1, until resumeRepeating replaces them.
     */
    @Override
    public final void takePicture() {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            focusState = 1;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * When originalFrame is given, those bytes are written unchanged and frame and transform are
     * ignored. Otherwise the bitmap is rotated, watermarked and compressed at jpegQuality. Returns
     * the path on success and null when no file is created, compression fails, the bitmap cannot
     * be built or writing throws. The stream is closed in every case.
     */
    @Override
    public final String saveFrame(Bitmap frame, PictureTransform transform, byte[] originalFrame) {
        final File file = Utils.createCacheFile(CaptureActivity.photoDir, ".jpg");

        if (file != null) {
            FileOutputStream os = null;

            try {
                os = new FileOutputStream(file);

                if (originalFrame != null) {
                    os.write(originalFrame);
                    os.flush();
                    return file.getAbsolutePath();
                }

                final Bitmap rotatedAndWatermarked = rotateAndWatermark(frame, transform.matrix, watermark);

                if (rotatedAndWatermarked != null) {
                    if (rotatedAndWatermarked.compress(Bitmap.CompressFormat.JPEG, jpegQuality, os)) {
                        os.flush();
                        return file.getAbsolutePath();
                    } else {
                        activity.finishWithSavedFile("Bitmap to JPEG compressing error.");
                    }
                } else {
                    // rotateAndWatermark returns null only after repeated out-of-memory failures.
                    activity.cancelCapture();
                }
            } catch (IOException e) {
                e.printStackTrace();
                activity.finishWithSavedFile(Utils.stackTraceToString(e));
            } finally {
                if (os != null)
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
            }
        }

        return null;
    }

    /**
     * While previewing, the new mode is applied at once by rebuilding the repeating request.
     * Otherwise it takes effect at the next applyFlashSettings call.
     */
    @Override
    public final void setFlashMode(int flashMode) {
        this.flashMode = flashMode;

        if (previewing) {
            try {
                applyFlashSettings(requestBuilder);
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing camera service, a missing stream map or any exception ends the activity through
     * finishWithUri, with null or the stack trace.
     */
    public final void openCamera(String id) {
        final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        if (manager != null) {
            try {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

                final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                if (map == null) {
                    activity.finishWithUri(null);
                    return;
                }

                previewView = new CameraPreview(activity, this);
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                // Index 0 puts the preview beneath the container's other children.
                container.addView(previewView, 0, layoutParams);

                // The JPEG size is either closest to the target or the largest by
                // SizeComparator(0). The reader holds a single image at a time, and the preview
                // size is chosen from the SurfaceTexture sizes against that JPEG size.
                if (captureMode == 0) {
                    final Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
                    Size bestSize;
                    if (targetWidth != 0 && targetHeight != 0) {
                        bestSize = chooseOptimalSize(sizes);
                    } else
                        bestSize = Collections.max(Arrays.asList(sizes), new SizeComparator(0));
                    imageReader = ImageReader.newInstance(bestSize.getWidth(), bestSize.getHeight(), ImageFormat.JPEG, 1);
                    imageReader.setOnImageAvailableListener(this, backgroundHandler);
                    previewView.sizes = map.getOutputSizes(SurfaceTexture.class);
                    previewView.previewSize = CameraPreview.chooseOptimalSize(previewView.sizes, bestSize.getWidth(), bestSize.getHeight());
                    previewView.layoutSize = null;
                    previewView.setSurfaceTextureListener(previewView);
                } else {
                    // Kept for prepareRecorder, which matches the profile size against these.
                    videoSizes = map.getOutputSizes(MediaRecorder.class);
                    previewView.setSizes(map.getOutputSizes(SurfaceTexture.class));
                }

                // A missing key counts as no flash.
                flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == null ? false : characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

                // A camera that reports no facing is treated as back facing.
                backFacing = characteristics.get(CameraCharacteristics.LENS_FACING) == null || characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK;
                // Fixed-focus lenses report a minimum focus distance of 0, so only a positive
                // value counts.
                focusSupported = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) != null &&
                        characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) > 0;

                // Only the continuous-picture mode sets autoFocusSupported.
                final int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                autoFocusSupported = false;

                if (afModes != null && afModes.length > 0)
                    for (int afMode : afModes)
                        if (afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                            autoFocusSupported = true;
                            break;
                        }
            } catch (Exception e) {
                e.printStackTrace();
                activity.finishWithUri(Utils.stackTraceToString(e));
                return;
            }

            try {
                // Waits up to 2.5 seconds for the permit and ends the activity with null on
                // timeout. If opening throws, the permit is given back so release and later opens
                // are not blocked.
                if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    activity.finishWithUri(null);
                    return;
                }
                manager.openCamera(id, new CameraStateCallback(this), backgroundHandler);
            } catch (Exception e) {
                cameraLock.release();
                e.printStackTrace();
                activity.finishWithUri(Utils.stackTraceToString(e));
                return;
            }
        } else {
            activity.finishWithUri(null);
        }
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        final Image image = reader.acquireNextImage();

        if (imageReader != null && image != null) {
            final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = null;

            // Allocation is retried once after the native low-memory hook and a GC; if it still
            // fails the capture is cancelled. Decoding below follows the same pattern.
            try {
                bytes = new byte[buffer.remaining()];
            } catch (OutOfMemoryError e) {
                App.NativeOnLowMemory();
                System.gc();
                try {
                    bytes = new byte[buffer.remaining()];
                } catch (OutOfMemoryError ignored) {
                }
            }

            if (bytes == null) {
                activity.cancelCapture();
                return;
            }

            buffer.get(bytes);
            // Closing after the copy frees the reader's only slot so the next image can arrive.
            image.close();
            Bitmap frame = null;

            try {
                frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (OutOfMemoryError e) {
                App.NativeOnLowMemory();
                System.gc();
                try {
                    frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (OutOfMemoryError retryError) {
                    activity.cancelCapture();
                    return;
                }
            }

            final PictureTransform transform = new PictureTransform();

            if (needsRotation) {
                transform.matrix = new Matrix();

                // Flip horizontally.
                if (!backFacing) {
                    final Matrix inverter = new Matrix();
                    // This matrix negates x, mirroring the picture for the front camera.
                    inverter.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1});
                    transform.matrix.postConcat(inverter);
                    transform.mirrored = true;
                }

                int sensorOrientation;
                final CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);

                if (manager != null) {
                    try {
                        sensorOrientation = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
                    } catch (Exception e) {
                        e.printStackTrace();
                        sensorOrientation = 0;
                    }
                } else {
                    sensorOrientation = 0;
                }

                // The rotation sums the activity rotation, the sensor orientation and 270, modulo
                // 360. For example 90 and 90 give (90 + 90 + 270) % 360 = 90. Front cameras add
                // 180 after the modulo, so values up to 450 reach preRotate.
                transform.rotation = (CaptureActivity.computeRotation(backFacing) + sensorOrientation + 270) % 360;

                if (!backFacing)
                    transform.rotation += 180;

                // The rotation is applied before the flip set above, so the picture is mirrored
                // left to right once upright.
                transform.matrix.preRotate(transform.rotation);

                // A matrix that ends up as the identity is dropped, so an unrotated, unmirrored
                // picture can keep its original bytes.
                if (transform.matrix.isIdentity())
                    transform.matrix = null;
            }

            // When a transform or watermark is needed, the raw bytes are dropped so saveFrame
            // re-encodes from the bitmap. Otherwise the bytes are passed on and written unchanged.
            if (transform.matrix != null || !watermark.isEmpty()) {
                bytes = null;
                System.gc();
            }

            // The flag is cleared before posting, so one request yields one PictureTask. Images
            // that arrive without a request are decoded and then discarded.
            if (activity.pictureRequested) {
                activity.pictureRequested = false;
                activity.runOnUiThread(new PictureTask(activity, frame, transform, bytes, 2));
            }
        }
    }

    /**
     * An exact match is returned immediately. Otherwise the size whose width is closest to
     * targetWidth is chosen among sizes within 0.1 of the target aspect ratio; if none qualifies,
     * the closest width of any aspect is used. For target 1600x1200, 4000x3000 differs by 2400,
     * 1920x1080 is skipped and 1280x960 differs by 320, so 1280x960 wins. Null sizes give null.
     */
    public final Size chooseOptimalSize(final Size[] sizes) {
        // targetHeight is not zero here, because the caller checks it first.
        final double aspectRatio = (double) targetWidth / targetHeight;

        if (sizes == null) return null;

        // Holds the smallest width difference found so far, despite its name; ties keep the
        // earlier size.
        double resultRatio = Double.MAX_VALUE;
        Size resultSize = null;

        for (final Size size : sizes) {
            final int width = size.getWidth();
            final int height = size.getHeight();

            if (width == targetWidth && height == targetHeight) {
                return size;
            }

            if (Math.abs((double) width / height - aspectRatio) > 0.1d)
                continue;

            if (Math.abs(width - targetWidth) < resultRatio) {
                resultRatio = Math.abs(width - targetWidth);
                resultSize = size;
            }
        }

        if (resultSize == null) {
            resultRatio = Double.MAX_VALUE;

            for (final Size size : sizes) {
                if (Math.abs(size.getWidth() - targetWidth) < resultRatio) {
                    resultRatio = Math.abs(size.getWidth() - targetWidth);
                    resultSize = size;
                }
            }
        }

        return resultSize;
    }
}
