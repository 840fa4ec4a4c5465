/*
 * Drives photo and video capture through the deprecated android.hardware.Camera API for a
 * CaptureActivity. init stores the settings and maps the requested facing to a camera id. onResume
 * opens that camera, configures it and adds a preview view to the container; onPause and
 * switchCamera tear it down through release. takePicture starts autofocus, onAutoFocus shoots, and
 * onPictureTaken decodes the JPEG, builds a PictureTransform and posts a PictureTask. saveFrame
 * writes either the untouched JPEG or a bitmap rebuilt by renderPhoto. The camera, preview,
 * focusHelper and previewing fields are shared state that openCamera fills and release clears.
 */
package com.app.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import camera.AutoFocusManager;
import tasks.PictureTask;

public class CameraOldImpl implements VideoCaptureController, Camera.AutoFocusCallback, Camera.PictureCallback {
    public Camera      camera;
    public LegacyCameraPreview preview;
    public CaptureActivity  activity;
    public FrameLayout container;
    public int            cameraId;
    public String         flashMode;
    /**
     * Only when this is 0 does openCamera set JPEG quality, flash and picture size; in any other
     * mode prevSize stays null when it is handed to the preview.
     */
    public int mode; // 0 - photo
    /**
     * Used as the camera and Bitmap.compress quality, and prepareRecorder reads 0 as a request for
     * the QUALITY_HIGH recording profile and any other value as QUALITY_LOW.
     */
    public int jpegQuality;
    /**
     * Requested picture size; if either is 0, openCamera takes the maximum by SizeComparator(1)
     * instead of calling chooseOptimalSize.
     */
    public int width, height;
    /**
     * Passed to renderPhoto as its rgb565 flag, which gives an RGB_565 bitmap drawn with zero
     * saturation; it also forces re-encoding instead of saving the raw JPEG.
     */
    public boolean grayscale;
    /**
     * Must be non-null because isEmpty is called on it; an empty string means no text is drawn and
     * allows the raw JPEG to be kept.
     */
    public String watermark;
    /**
     * When applyRotation is false, onPictureTaken leaves the transform matrix null. previewing
     * becomes true when openCamera adds the preview and false in release, and each change posts
     * ActionRunnable(4, this) to the UI thread.
     */
    public boolean applyRotation,
        previewing;
    /**
     * Created in openCamera, then cancelled and dropped before explicit autofocus, recording or
     * release.
     */
    public AutoFocusManager focusHelper;

    @Override
    public void init(CaptureActivity activity, FrameLayout container,
                     int camera, int mode, int jpegQuality, int width, int height, boolean grayscale,
                     int flashMode, String watermark, boolean applyRotation) {
        this.activity = activity;
        this.container = container;
        this.mode = mode;
        // Covers API 26 through 28 inclusive; for example, 100 becomes 95, while 80 stays 80.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Cap JPEG quality on API 26-28
            this.jpegQuality = Math.min(jpegQuality, 95);
        } else {
            this.jpegQuality = jpegQuality;
        }
        this.width = width;
        this.height = height;
        this.grayscale = grayscale;
        // Maps 0 to off, 1 to on and any other value, such as 2 or -1, to auto; openCamera applies
        // it only if the device lists that mode.
        this.flashMode = flashMode == 0 ? Camera.Parameters.FLASH_MODE_OFF :
                flashMode == 1 ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_AUTO;
        this.watermark = watermark;
        this.applyRotation = applyRotation;
        // Can be -1 when the device reports neither a back nor a front camera.
        this.cameraId = facingToCameraId(camera);
    }

    @Override
    public void onResume() {
        // Opens only when no camera is held, so a resume after a failed or skipped release does
        // not open a second one.
        if (camera == null) openCamera(cameraId);
    }

    @Override
    public void onPause() {
        release();
    }

    @Override
    public boolean isPreviewing() {
        return previewing;
    }

    @Override
    public void switchCamera() {
        // Acts only while a preview is showing. The next id is 1 when the current one is 0,
        // otherwise 0, so an id of -1 also switches to 0.
        if (previewing) {
            release();
            int facing = cameraId == 0 ? 1 : 0;
            openCamera(facing);
        }
    }

    @Override
    public void setFlashMode(int flashMode) {
        // The camera is read only while previewing, which is the state in which openCamera has
        // left a non-null camera.
        if (!previewing)
            return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // The new mode is stored even when the device does not support it, so a later openCamera
        // tries it again.
        this.flashMode = flashMode == 0 ? Camera.Parameters.FLASH_MODE_OFF :
                flashMode == 1 ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_AUTO;
        if (flashModes != null && flashModes.contains(this.flashMode)) {
            parameters.setFlashMode(this.flashMode);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void onAutoFocus(boolean autoFocusSuccess, Camera camera) {
        // Shoots whether or not focus succeeded, asking only for the JPEG callback; any
        // RuntimeException ends the activity with the stack trace text.
        try {
            this.camera.takePicture(null, null, this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            activity.finishWithUri(Utils.stackTraceToString(e));
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Focus and preview are stopped here and never restarted in this method, so the preview
        // stays frozen on the captured frame.
        camera.cancelAutoFocus();
        camera.stopPreview();

        if (activity == null) return; // For safety purpose

        Bitmap bitmap = null;
        try {
            // On OutOfMemoryError, native memory is released and GC requested, then decoding is
            // retried once; a second failure cancels the capture.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError e) {
            // Retry after releasing memory
            App.NativeOnLowMemory();
            System.gc();
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError oops) {
                activity.cancelCapture();
                return;
            }
        }

        PictureTransform transform = new PictureTransform();
        if (applyRotation) {
            transform.matrix = new Matrix();
            // If front camera was requested or the only single available camera
            // then mirror it (selfie)
            boolean isSelfie = cameraId == 1 ||
                (!isSpecificDeviceCameraSupported(0) && isSpecificDeviceCameraSupported(1));
            if (isSelfie) {
                Matrix mirror = new Matrix();
                // Row-major 3x3 matrix giving x' = -x and y' = y, a horizontal flip about x = 0.
                // renderPhoto later shifts the resulting negative coordinates back into the
                // bitmap.
                mirror.setValues(new float[] {
                    -1, 0, 0, 0, 1, 0, 0, 0, 1
                });
                transform.matrix.postConcat(mirror);
                transform.mirrored = true;
            }

            // The argument tells computeRotation whether the back camera is in use.
            transform.rotation = CaptureActivity.computeRotation(cameraId == 0);
            // The rotation is applied before the mirror concatenated above, so the picture is
            // mirrored left to right once upright.
            transform.matrix.preRotate(transform.rotation);
            // There is no rotation applying if rotation is 0 (identity matrix we check here)
            if (transform.matrix.isIdentity())
                transform.matrix = null;
        }
        // If no transformation is needed, the original JPEG bytes are saved as is.
        byte[] originalJpeg = (transform.matrix == null && !grayscale && watermark.isEmpty()) ?
            data : null;
        // Garbage collection is requested only on the path that will allocate a new bitmap in
        // renderPhoto.
        if (originalJpeg == null)
            System.gc(); // Discard existing unused memory
        // Clearing the flag means a capture posts at most one PictureTask; if no picture was
        // requested, the decoded bitmap is simply dropped.
        if (activity.pictureRequested) {
            activity.pictureRequested = false;
            activity.runOnUiThread(new PictureTask(activity, bitmap, transform, originalJpeg, 2));
        }
    }

    @Override
    public boolean hasFlashModes() {
        // Needs more than one mode; for example, a device listing only "off" returns false.
        if (camera != null) {
            List<String> flashModes = camera.getParameters().getSupportedFlashModes();
            return flashModes != null && flashModes.size() > 1;
        }
        return false;
    }

    @Override
    public void prepareRecorder(MediaRecorder rec) {
        // The focus helper is dropped so it cannot call autofocus on a camera that the recorder
        // now owns.
        if (focusHelper != null) {
            focusHelper.cancelFocus();
            focusHelper = null;
        }

        /** Hide preview and release the lock! */
        camera.stopPreview();
        // MediaRecorder needs the camera stopped and unlocked before setCamera, and the sources
        // set before setProfile, so this order must be kept.
        camera.unlock();

        rec.setCamera(camera);
        rec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        rec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile profile;
        // Quality 0 takes the high profile: the default camera's profile for camera 0, otherwise
        // camera 1's profile.
        if (jpegQuality == 0) {
            if (cameraId == 0)
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            else
                profile = CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH);
        } else {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            // When no default low profile exists, camera 0's low profile is used with its frame
            // rate forced to 15 and an MPEG-4 container.
            if (profile == null) {
                profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
                profile.videoFrameRate = 15;
                profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            }
        }
        rec.setProfile(profile);
        // Stores the same rotation used for photos as metadata, so players turn the video upright.
        rec.setOrientationHint(CaptureActivity.computeRotation(cameraId == 0));
        rec.setPreviewDisplay(preview.getHolder().getSurface());
    }

    @Override
    public void startRecording(MediaRecorder rec) {
        // Starts activity.mediaRecorder rather than the rec argument, then returns the shutter
        // button to the activity's click handler and starts the chronometer from the current time.
        activity.recording = true;
        activity.mediaRecorder.start();
        activity.shutterButton.setOnClickListener(activity);
        activity.recordChronometer.setBase(SystemClock.elapsedRealtime());
        activity.recordChronometer.start();
    }

    @Override
    public void takePicture() {
        /** Auto focus mode for requesting autofocus onAutoFocus() */
        if (focusHelper != null) {
            focusHelper.cancelFocus();
            focusHelper = null;
        }
        // Needs an open camera. Switching to AUTO when supported replaces the continuous mode set
        // by openCamera, because autoFocus drives the chain onAutoFocus, takePicture,
        // onPictureTaken.
        Camera.Parameters params = camera.getParameters();
        List<String> focus = params.getSupportedFocusModes();
        if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(params);
        camera.autoFocus(this);
    }

    @Override
    public void release() {
        // Every step is guarded, so calling release twice or before openCamera does nothing more.
        // The UI is notified first, and the focus helper is cancelled before the camera it uses is
        // released.
        if (previewing) {
            previewing = false;
            activity.runOnUiThread(new ActionRunnable(4, this));
        }
        if (focusHelper != null) {
            focusHelper.cancelFocus();
            focusHelper = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (container != null && preview != null) {
            container.removeView(preview);
            preview = null;
        }
    }

    /**
     * Exceptions from Camera.open are swallowed; for id 1 the code falls back to camera 0 if the
     * front-camera feature is reported. If no camera ends up open, or there are zero cameras, the
     * activity finishes with an error text; any other exception finishes it with the stack trace.
     */
    public final void openCamera(int id) {
        camera = null;
        try {
            if (Camera.getNumberOfCameras() > 0) {
                try {
                    camera = Camera.open(id);
                } catch (Exception e) {
                    if (id == 1 && App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                        camera = Camera.open(0);
                    }
                }
                if (camera != null) {
                    cameraId = id;
                    // Turns the preview by 90 degrees for portrait display.
                    camera.setDisplayOrientation(90);

                    Camera.Parameters parameters = camera.getParameters();
                    List<String> flashModes = parameters.getSupportedFlashModes();
                    List<String> focusModes = parameters.getSupportedFocusModes();

                    Camera.Size prevSize = null;
                    if (mode == 0) {
                        List<Camera.Size> list = parameters.getSupportedPictureSizes();
                        parameters.setJpegQuality(jpegQuality);
                        if (flashModes != null && flashModes.contains(flashMode))
                            parameters.setFlashMode(flashMode);
                        // A requested size of 0x1080 takes the largest supported size; 1920x1080
                        // goes through chooseOptimalSize.
                        if (width == 0 || height == 0)
                            prevSize = (Camera.Size) Collections.max(list, new SizeComparator(1));
                        else prevSize = chooseOptimalSize(list);
                        parameters.setPictureSize(prevSize.width, prevSize.height);
                    }

                    // Continuous picture focus is preferred, then auto; if neither is offered, the
                    // device default is kept.
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(parameters);
                    focusHelper = new AutoFocusManager(camera);

                    preview = new LegacyCameraPreview(activity, camera, prevSize);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    // Index 0 puts the preview beneath the container's other children, such as
                    // controls.
                    container.addView(preview, 0, params);

                    if (!previewing) {
                        previewing = true;
                        activity.runOnUiThread(new ActionRunnable(4, this));
                    }
                    return;
                }
            }
            activity.finishWithUri("Camera opening error.");
        } catch (Exception e) {
            e.printStackTrace();
            activity.finishWithUri(Utils.stackTraceToString(e));
        }
    }

    /** Utilities */

    /** Chooses the supported size closest in width to the requested resolution, preferring a matching aspect ratio */
    public final Camera.Size chooseOptimalSize(List<Camera.Size> list) {
        // Ratios are compared within 0.1. Example: a 1280x720 request (1.78) with 1920x1080 (diff
        // 640), 1280x960 (1.33, skipped) and 1600x900 (diff 320) picks 1600x900, while an exact
        // 1280x720 would return at once.
        final double ASPECT_TOLERANCE = 0.1;
        // The target ratio is width/height, like each candidate ratio below. For example, a
        // request of 1920x1080 and a 1920x1080 candidate both give about 1.78.
        double targetRatio = (double) width / height;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        if (list == null) return optimalSize;
        for (Camera.Size size : list) {
            if (size.width == width && size.height == height) return size;
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // The comparison is strict, so among equal width differences the earliest size in the
            // list wins.
            if (Math.abs(size.width - width) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.width - width);
            }
        }

        // If no size is within the ratio tolerance, the closest width over all sizes is taken
        // instead; an empty list still returns null.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : list) {
                if (Math.abs(size.width - width) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.width - width);
                }
            }
        }
        return optimalSize;
    }

    /** Processes JPEG image from the camera and saves it on a storage. */
    @Override
    public String saveFrame(Bitmap bitmap, PictureTransform transform, byte[] originalJpeg) {
        // If no cache file can be created, nothing is written and null is returned.
        File photo = Utils.createCacheFile(CaptureActivity.photoDir, ".jpg");
        if (photo != null) {
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(photo);
                // The raw camera bytes are written unchanged, and the bitmap is ignored on this
                // path.
                if (originalJpeg != null) {
                    stream.write(originalJpeg);
                    stream.flush();
                    return photo.getAbsolutePath();
                }

                bitmap = renderPhoto(bitmap, transform.matrix, grayscale, watermark);
                if (bitmap == null) {
                    activity.cancelCapture(); // Out of memory
                    return null;
                }
                
                // A failed compression or IOException finishes the activity with an error text and
                // falls through to return null; the stream is closed in either case, with close
                // errors ignored.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream)) {
                    stream.flush();
                    return photo.getAbsolutePath();
                } else {
                    activity.finishWithSavedFile("Bitmap to JPEG compressing error.");
                }
            } catch (IOException e) {
                e.printStackTrace();
                activity.finishWithSavedFile(Utils.stackTraceToString(e));
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignore) { }
                }
            }
        }
        return null;
    }

    /** Renders the picture into a new bitmap, applying the transformation,
      * grayscale and watermark. Returns null when out of memory. */
    public static Bitmap renderPhoto(Bitmap src, Matrix matrix,
                                     boolean rgb565, String watermark) {
        // The output size is the bounding box of the source mapped through the matrix; for
        // example, 4000x3000 turned 90 degrees gives 3000x4000.
        int width = src.getWidth(), height = src.getHeight(), failures = 0;
        RectF srcRect = new RectF(0, 0, width, height), rect = null;
        Bitmap bitmap = null;
        Matrix m = matrix;
        while (bitmap == null) {
            if (m != null) {
                rect = new RectF();
                m.mapRect(rect, srcRect);
                width = Math.round(rect.width());
                height = Math.round(rect.height());
            }
            try {
                bitmap = Bitmap.createBitmap(width, height, !rgb565 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError oops) {
                // Three allocation attempts at most. Each failure scales by 0.75, so 4000x3000
                // becomes 3000x2250, then 2250x1688 after rounding 1687.5, and a third failure
                // returns null.
                if (++failures > 2) return null;
                App.NativeOnLowMemory();
                System.gc();
                // An identity matrix is created when none exists so the scale can apply. postScale
                // changes the caller's matrix object too, because m starts as that same reference.
                if (m == null) m = new Matrix();
                m.postScale(0.75f, 0.75f);
            }
        }
        bitmap.setDensity(src.getDensity());
        
        Canvas canvas = new Canvas(bitmap);
        Paint photo = null;
        // Zero saturation in the colour matrix turns the photo grey.
        if (rgb565) {
            ColorMatrix saturation = new ColorMatrix();
            saturation.setSaturation(0);
            photo = new Paint();
            photo.setColorFilter(new ColorMatrixColorFilter(saturation));
        }
        if (rect != null) {
            // Moves the mapped bounds to the origin; a mirror maps x into [-w, 0], so left is -w
            // and the image is shifted right by w.
            canvas.translate(-rect.left, -rect.top);
            canvas.concat(m);
        }
        canvas.drawBitmap(src, 0, 0, photo);
        
        if (!watermark.isEmpty()) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.YELLOW);
            textPaint.setShadowLayer(1, 1, 1, Color.argb(1, 255, 140, 0));
            // Sizes scale with the shorter side over 288; a 1080-pixel side gives 3.75, text size
            // 45 and padding 30.
            float scale = (width < height ? width : height) / 288.0f;
            textPaint.setTextSize((int)(12 * scale + 0.5f));
            int padding = (int)(8 * scale + 0.5f);
            width = canvas.getWidth() - padding * 2;
            // The layout width is the canvas width minus both paddings, and ALIGN_OPPOSITE pushes
            // lines to the right edge for left-to-right text.
            StaticLayout staticLayout = new StaticLayout(watermark, textPaint, width, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);
            float textY = canvas.getHeight() - staticLayout.getHeight() - padding;
            // Clearing the matrix places the text in plain bitmap coordinates, at x = padding and
            // bottom edge minus padding, whatever the photo transform was.
            canvas.setMatrix(null);
            canvas.translate(canvas.getWidth() - width - padding, textY);
            staticLayout.draw(canvas);
        }

        // Detaches the bitmap from the canvas before returning it.
        canvas.setBitmap(null);
        return bitmap;
    }

    /** --- Deprecated Camera API --- */

    public static int facingToCameraId(int facing) {
        // Facing 0 and 1 return the back and front facing constants, which are then used directly
        // as camera ids.
        if (facing == 0) return Camera.CameraInfo.CAMERA_FACING_BACK;
        else if (facing == 1) return Camera.CameraInfo.CAMERA_FACING_FRONT;

        // Any other value picks the first available camera
        PackageManager pm = App.sActivity.getPackageManager();
        // Other facings take the first camera the device reports, back before front; for example,
        // 2 on a front-only device gives 1, and a device with no camera gives -1.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) return 0;
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) return 1;
        return -1;
    }

    /**
     * Returns [count, w0, h0, w1, h1, ...]; two sizes 640x480 and 1280x720 give [2, 640, 480,
     * 1280, 720]. The result is null when no camera opens or the size list is null, and any opened
     * camera is released before returning.
     */
    public static int[] getSupportedCameraResolutions(int facing) {
        int[] resolutions = null;
        Camera camera = null;
        int id = facingToCameraId(facing);

        try {
            camera = Camera.open(id);
        } catch (Exception e) {
            try {
                // Same fallback as openCamera: a failed front camera retries camera 0 when the
                // front feature is present.
                if (id == 1 && App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    camera = Camera.open(0);
                }
            } catch (Exception ignore) {
                return resolutions;
            }
        }

        try {
            if (camera != null) {
                List<Camera.Size> list = camera.getParameters().getSupportedPictureSizes();
                if (list != null) {
                    resolutions = new int[1 + list.size() * 2];
                    resolutions[0] = list.size();
                    for (int i = 0; i < list.size(); i++) {
                        resolutions[1 + i * 2] = list.get(i).width;
                        resolutions[2 + i * 2] = list.get(i).height;
                    }
                }
                camera.release();
            }
        } catch (Exception ignore) { }
        return resolutions;
    }

    public static boolean hasSeveralCameras() {
        // True only when the front-camera feature exists and more than one camera is counted.
        return isSpecificDeviceCameraSupported(1) && Camera.getNumberOfCameras() > 1;
    }

    public static boolean isSpecificDeviceCameraSupported(int facing) {
        // facing: 0 - back, 1 - front
        PackageManager pm = App.sActivity.getPackageManager();
        // The facing goes through facingToCameraId first, so an unknown facing checks whichever
        // camera was picked there, and -1 falls through to false.
        switch (facingToCameraId(facing)) {
            case Camera.CameraInfo.CAMERA_FACING_BACK: return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            case Camera.CameraInfo.CAMERA_FACING_FRONT: return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }
        return false;
    }

    /**
     * No work is done here; init must run before any other method.
     */
    public CameraOldImpl() {}
}
