/*
 * Drives a single Android camera for barcode scanning. openCamera picks the first back-facing
 * camera (or camera 0), chooses the preview size closest to the screen's aspect ratio, applies the
 * camera parameters, and inserts a full-screen SurfaceView behind the other views before starting
 * the preview. As the surface's callback, it attaches the preview display once the surface exists
 * and resizes the surface whenever it changes. Scanning then uses a centred square framing rect in
 * screen coordinates, mapped to preview coordinates for decoding, and one-shot frames requested
 * through requestPreviewFrame. openCamera must run before updateSurfaceLayout, because the latter
 * reads the surfaceView and the camera resolution that openCamera sets.
 */
package com.google.zxing.client.android.oldcamera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.ndu.IE2024timing.R;

import camera.AutoFocusManager;
import com.app.mobile.SizeComparator;
import common.ScanCamera;
import common.PreviewCallback;

import app.scan.CaptureActivityHandler;
import app.scan.DecodeHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import config.CameraConfigurationManager;

/**
 * This object wraps the Camera service object and expects to be the only one
 * talking to it. The implementation encapsulates the steps needed to take
 * preview-sized images, which are used for both preview and decoding.
 */
public final class CameraManager implements SurfaceHolder.Callback, ScanCamera {

    /**
     * Activity that supplies the window, the display, main_layout, headerView and its orientation
     * value.
     */
    public final CaptureActivity activity;
    /**
     * When set, it is sent an immediate restart_preview message at the end of openCamera.
     */
    public CaptureActivityHandler handler;
    /**
     * Set only after startPreview succeeds in openCamera; requestPreviewFrame does nothing while
     * it is false.
     */
    public boolean previewing;
    /**
     * Index of the chosen camera, or -1 until openCamera or updateSurfaceLayout selects one;
     * getDisplayOrientation queries this index.
     */
    public int cameraId = -1;

    /**
     * Shared with the config manager and handed each one-shot frame request.
     */
    public final PreviewCallback previewCallback;
    /**
     * Rebuilt on every openCamera call, even when the camera was already open.
     */
    public AutoFocusManager autoFocusManager;
    public final CameraConfigurationManager configManager;
    /**
     * Created in openCamera and later resized by updateSurfaceLayout.
     */
    public SurfaceView surfaceView;
    public Camera camera;
    /**
     * The rectangle to draw on screen in window coordinates.
     */
    public final Rect framingRect = new Rect();
    /**
     * The rectangle to decode in preview coordinates.
     */
    public Rect framingRectInPreview = new Rect();
    /**
     * screen resolution in screen coordinates
     */
    public Point screenResolution;
    /**
     * Last size applied to the surface's layout params; compared against so the surface is relaid
     * out and the rects recomputed only when the size changes.
     */
    public int surfaceWidth, surfaceHeight;
    /**
     * 水平方向角度
     */
    public int displayOrientation = 0;


    /**
     * The preview callback is built from the config manager, so the config manager must exist
     * first.
     */
    public CameraManager(CaptureActivity activity) {
        this.activity = activity;
        configManager = new CameraConfigurationManager(activity);
        previewCallback = new PreviewCallback(configManager, this);
    }

    /**
     * Combines the display rotation with the sensor mounting angle of camera cameraId to get the
     * angle passed to setDisplayOrientation. For example, a back camera mounted at 90 on a display
     * at rotation 0 gives (90 - 0 + 360) % 360 = 90.
     */
    public final int getDisplayOrientation() {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_0:
            default:
                degrees = 0;
                break;
        }


        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int result;
        // A front camera's image is mirrored, so the sum is taken and then negated. For example,
        // orientation 270 at rotation 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        return result;

    }

    /**
     * Requests a single preview frame, which will be delivered to the given
     * handler. Does nothing unless the camera is open and previewing.
     *
     * @param handler The handler to send the message to.
     */
    public final synchronized void requestPreviewFrame(DecodeHandler handler) {
        // setOneShotPreviewCallback delivers only one frame, so each decode attempt needs another
        // call; the frame arrives tagged with R.id.decode.
        if (camera != null && previewing) {
            previewCallback.handler = handler;
            previewCallback.message = R.id.decode;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }


    /**
     * 手动后置闪光灯
     * Turns off torch.
     */
    public final synchronized void stopTorch() {
        // The torch state is read before the null check, so the config manager is queried even
        // when no camera is open.
        if (configManager.getTorchState(camera)) {
            if (camera != null) {
                configManager.setTorch(false, camera);
            }
        }
    }

    /**
     * Calculates the framing rect which the UI should draw to show the user
     * where to place the barcode: a square of the screen's shorter side,
     * centred on the screen.
     * <p>
     * framingRect is in screen coordinate
     *
     * @return The rectangle to draw on screen in window coordinates.
     */
    public final synchronized Rect getFramingRect() {
        // Returns null until openCamera has opened a camera and updateSurfaceLayout has recorded
        // the screen resolution.
        if (camera == null || screenResolution == null) {
            // Called early, before init even finished
            return null;
        }
        // Example: a 1080x1920 screen gives size 1080, left 0, top 420, and a rect of (0, 420,
        // 1080, 1500). The same Rect instance is updated and returned on each call.
        int size = Math.min(screenResolution.x, screenResolution.y);
        int leftOffset = (screenResolution.x - size) / 2;
        int topOffset = (screenResolution.y - size) / 2;
        framingRect.set(leftOffset, topOffset, leftOffset + size, topOffset + size);
        return framingRect;
    }

    /**
     * Like {@link #getFramingRect} but coordinates are in terms of the preview
     * frame, not UI / screen. use real preview resolution to caculate
     * framing rect in preview
     *
     * @return {@link Rect} expressing barcode scan area in terms of the
     * preview size
     */
    public final synchronized Rect getFramingRectInPreview() {
        // The result is cached: it is recomputed only when the cache is null or empty, and
        // updateSurfaceLayout nulls it to force a recompute.
        if (framingRectInPreview == null || framingRectInPreview.height() == 0 || framingRectInPreview.width() == 0) {
            framingRectInPreview = new Rect();
        } else {
            return framingRectInPreview;
        }

        Rect rect = getFramingRect();
        if (rect == null) {
            return null;
        }
        Point cameraResolution = configManager.cameraResolution;
        if (cameraResolution == null) {
            return null;
        }
        int width = cameraResolution.x;
        int height = cameraResolution.y;
        // At 90 or 270 degrees the preview's axes run across the screen's axes, so width and
        // height are swapped before scaling. Example: a 1920x1080 preview at 90 becomes 1080 wide
        // and 1920 high.
        int cameraOrientation = getDisplayOrientation();
        if (cameraOrientation == 90 || cameraOrientation == 270) {
            width = cameraResolution.y;
            height = cameraResolution.x;
        }

        // Each edge is scaled by preview size over screen size. Multiplying before dividing keeps
        // integer precision; with a 1080x1920 preview on a 1080x1920 screen, (0, 420, 1080, 1500)
        // maps to itself.
        framingRectInPreview.set(rect.left * width / screenResolution.x,
                rect.top * height / screenResolution.y, rect.right * width / screenResolution.x,
                rect.bottom * height / screenResolution.y);
        return framingRectInPreview;
    }


    /**
     * Opens the camera if none is open yet, then on every call chooses the preview size, applies
     * the parameters, creates the surface and starts the preview, and finally asks the handler to
     * restart the preview.
     */
    public final void openCamera() {
        Camera theCamera = camera;
        if (theCamera == null) {
            // Open and initialize the camera
            int numberOfCameras = Camera.getNumberOfCameras();
            // This local variable shadows the field; the field is assigned only after Camera.open
            // succeeds.
            int cameraId = -1;

            if (numberOfCameras != 0) {
                int index = 0;
                // Scans for the first back-facing camera; if there is none, index ends equal to
                // the count and camera 0 is used. With no cameras, cameraId stays -1 and the
                // method returns.
                while (index < numberOfCameras) {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(index, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        break;
                    }
                    ++index;
                }

                if (index < numberOfCameras) {
                    cameraId = index;
                } else {
                    cameraId = 0;
                }

            }

            if (cameraId < 0) {
                theCamera = null;
            } else {
                theCamera = Camera.open(cameraId);
                this.cameraId = cameraId;
            }
            if (theCamera == null) {
                return;
            }

            // Must follow the field assignment of cameraId, because getDisplayOrientation reads
            // camera info for that index.
            theCamera.setDisplayOrientation(getDisplayOrientation());

            camera = theCamera;
        }

        // Choose the preview size that best matches the screen
        Camera.Parameters previewParameters = theCamera.getParameters();
        Display display = ((WindowManager) configManager.context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // The screen size is forced to landscape so that it can be compared with preview sizes,
        // which are matched below regardless of their orientation.
        if (screenWidth < screenHeight) {
            Log.i("CameraConfiguration", "Display reports portrait orientation; assuming this is incorrect");
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        Point screenSize = new Point(screenWidth, screenHeight);
        Log.i("CameraConfiguration", "Screen resolution: " + screenSize);
        List<Camera.Size> supportedPreviewSizes = previewParameters.getSupportedPreviewSizes();
        Point cameraResolution;
        if (supportedPreviewSizes != null) {
            List<Camera.Size> sortedSizes = new ArrayList<>(supportedPreviewSizes);
            Collections.sort(sortedSizes, new SizeComparator(1));
            if (Log.isLoggable("CameraConfiguration", Log.INFO)) {
                StringBuilder sizesString = new StringBuilder();
                for (Camera.Size size : sortedSizes) {
                    sizesString.append(size.width);
                    sizesString.append('x');
                    sizesString.append(size.height);
                    sizesString.append(' ');
                }
                Log.i("CameraConfiguration", "Supported preview sizes: " + sizesString);
            }
            float screenAspectRatio = (float) screenSize.x / screenSize.y;
            float bestDistortion = Float.POSITIVE_INFINITY;
            cameraResolution = null;
            boolean exactMatch = false;
            for (Camera.Size size : sortedSizes) {
                int realWidth = size.width;
                int realHeight = size.height;
                int pixels = realWidth * realHeight;
                // Skip sizes that are too small or too large
                if (pixels < 163840 || pixels > 2621440) {
                    continue;
                }
                boolean isCandidatePortrait = realWidth < realHeight;
                int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
                int maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;
                // An exact match with the screen size ends the search at once; otherwise the size
                // with the smallest aspect-ratio difference is kept.
                if (maybeFlippedWidth == screenSize.x && maybeFlippedHeight == screenSize.y) {
                    cameraResolution = new Point(realWidth, realHeight);
                    Log.i("CameraConfiguration", "Found preview size exactly matching screen size: " + cameraResolution);
                    exactMatch = true;
                    break;
                }
                float distortion = Math.abs((float) maybeFlippedWidth / maybeFlippedHeight - screenAspectRatio);
                // The comparison is strict, so among equally close sizes the first in sorted order
                // wins.
                if (distortion < bestDistortion) {
                    cameraResolution = new Point(realWidth, realHeight);
                    bestDistortion = distortion;
                }
            }
            if (!exactMatch) {
                // If every size was out of bounds, the camera's current default preview size is
                // used.
                if (cameraResolution == null) {
                    Camera.Size defaultSize = previewParameters.getPreviewSize();
                    cameraResolution = new Point(defaultSize.width, defaultSize.height);
                    Log.i("CameraConfiguration", "No suitable preview sizes, using default: " + cameraResolution);
                }
                Log.i("CameraConfiguration", "Found best approximate preview size: " + cameraResolution);
            }
        } else {
            Log.w("CameraConfiguration", "Device returned no supported preview sizes; using default");
            Camera.Size defaultSize = previewParameters.getPreviewSize();
            cameraResolution = new Point(defaultSize.width, defaultSize.height);
        }
        configManager.cameraResolution = cameraResolution;
        Log.i("CameraConfiguration", "Camera resolution: " + configManager.cameraResolution);

        String parametersFlattened = null;
        Camera.Parameters parameters = theCamera.getParameters();
        if (parameters == null) {
            parametersFlattened = null;
        } else {
            // The flattened original parameters are kept so that they can be restored if applying
            // the desired parameters throws.
            parametersFlattened = parameters.flatten(); // Save these, temporarily
        }
        try {
            configManager.setDesiredCameraParameters(false, theCamera);
        } catch (RuntimeException re) {
            // Reset:
            if (parametersFlattened != null) {
                parameters = theCamera.getParameters();
                parameters.unflatten(parametersFlattened);
                try {
                    theCamera.setParameters(parameters);
                    // After restoring, the desired parameters are applied once more with true as
                    // the first argument; a second failure leaves the restored parameters in
                    // place.
                    configManager.setDesiredCameraParameters(true, theCamera);
                } catch (RuntimeException ignored) {
                    // Well, darn. Give up
                }
            }
        }
        autoFocusManager = new AutoFocusManager(theCamera);

        // The lock matches that of the synchronized accessors, so requestPreviewFrame cannot run
        // while previewing is being switched on.
        synchronized (this) {
            if (camera != null && !previewing) {
                surfaceView = new SurfaceView(activity);
                SurfaceHolder surfaceHolder;
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                FrameLayout main_layout = (FrameLayout) activity.findViewById(R.id.main_layout);
                // Inserted at index 0, so the preview is drawn beneath every other child of
                // main_layout.
                main_layout.addView(surfaceView, 0, lp);// 设置在后面

                // The preview starts before surfaceCreated attaches the holder; the display is
                // connected later, when the surface exists.
                camera.startPreview();
                previewing = true;
            }
        }
        if (handler != null) {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, 0L);
        }


    }


    /**
     * Connects the camera's preview output to the new surface; an IOException is only printed,
     * which leaves the preview undisplayed.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each size change recomputes the surface size, framing rects and header layout.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        updateSurfaceLayout();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Sizes the surface so that the preview fills the screen without distortion, cropping
     * whichever side overflows, and then updates the framing rects and the header. It reads
     * configManager.cameraResolution and surfaceView, so openCamera must have set them.
     */
    public final void updateSurfaceLayout() {
        int statusBarHeight = 0;
        // In multi-window mode, the gap between the visible frame's top and the content view's top
        // is added to the reported height.
        if (CaptureActivity.isInMultiWindowMode(activity)) {
            Rect rect = new Rect();
            final Window myWindow = activity.getWindow();
            myWindow.getDecorView().getWindowVisibleDisplayFrame(rect);
            int visibleFrameTop = rect.top;
            int contentViewTop = myWindow.findViewById(android.R.id.content).getTop();
            int titleBarHeight = Math.abs(contentViewTop - visibleFrameTop);
            statusBarHeight = titleBarHeight;
        }


        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels + statusBarHeight;
        // Returns early when the size matches the last recorded one, so the repeated
        // surfaceChanged calls caused by its own relayout end here.
        if (screenResolution != null && width == screenResolution.x && height == screenResolution.y) {
            return;
        }
        screenResolution = new Point(width, height);


        // Repeats the camera choice made in openCamera so that the orientation is computed for the
        // same camera; with no cameras, 90 is assumed.
        int cameraIndex = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras != 0) {
            int index = 0;
            while (index < numberOfCameras) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(index, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
                ++index;
            }
            if (index < numberOfCameras) {
                cameraIndex = index;
            } else {
                cameraIndex = 0;
            }

        }
        if (cameraIndex < 0) {

            displayOrientation = 90;
        } else {
            cameraId = cameraIndex;
            displayOrientation = getDisplayOrientation();
        }

        // Any RuntimeException from setDisplayOrientation is swallowed, so the layout step
        // continues.
        try {
            camera.setDisplayOrientation(displayOrientation);
        } catch (RuntimeException re) {
            // swallow, no operation.
        }


        Point cameraResolution = configManager.cameraResolution;

        float previewWidth = cameraResolution.x;
        float previewHeight = cameraResolution.y;
        float screenWidth = width;
        float screenHeight = height;

        int w, h;
        // 这里需要兼容竖屏和横屏的情况
        if (displayOrientation == 90 || displayOrientation == 270) {
            float previewScale = previewWidth / previewHeight;
            if (previewScale > (screenHeight / screenWidth)) {
                w = width;
                h = (int) (previewScale * screenWidth);
            } else {
                w = (int) (previewHeight / previewWidth * screenHeight);
                h = height;
            }
        } else {
            float previewScale = previewWidth / previewHeight;
            // Unrotated case: a preview wider than the screen keeps the screen height and widens;
            // otherwise it keeps the screen width and grows taller.
            if (previewScale > (screenWidth / screenHeight)) {
                h = height;
                w = (int) (previewScale * screenHeight);
            } else {
                w = width;
                h = (int) (previewHeight / previewWidth * screenWidth);
            }
        }
        if (surfaceWidth != w || surfaceHeight != h) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            lp.gravity = Gravity.CENTER;
            lp.width = surfaceWidth = w;
            lp.height = surfaceHeight = h;
            // The surface is centred, so any overflow is cropped equally on both sides.
            surfaceView.setLayoutParams(lp);
            surfaceView.requestLayout();
            synchronized (this) {
                // first clear out previously generated rect
                framingRectInPreview = null;
                // re-calculate rects, and set display rect
                framingRectInPreview = getFramingRectInPreview();
                // fit the header view into the space above the framing rect
                int orientation = activity.orientation;
                // Orientation values 1 and 9 are treated as portrait: the header gets 5dp side
                // margins and a 70dp top margin, while other values get 70dp sides and a 5dp top.
                boolean portrait = orientation == 1 || orientation == 9;
                FrameLayout.LayoutParams headerParams = (FrameLayout.LayoutParams) activity.headerView.getLayoutParams();
                int topMarginDp = 5;
                if (portrait) {
                    headerParams.leftMargin = headerParams.rightMargin = Math.round(activity.getResources()
                            .getDisplayMetrics().density * 5);
                    topMarginDp = 70;
                } else {
                    headerParams.leftMargin = headerParams.rightMargin = Math.round(activity.getResources()
                            .getDisplayMetrics().density * 70);
                }
                int topMargin = headerParams.topMargin = Math.round(activity.getResources().getDisplayMetrics().density * topMarginDp);
                // The header fills the space above the framing rect, which getFramingRectInPreview
                // has just refreshed through getFramingRect. Example at density 3 in portrait:
                // topMargin is 210, so with framingRect.top at 420 the height is 210 minus the
                // bottom margin.
                headerParams.height = framingRect.top - topMargin - headerParams.bottomMargin;
                activity.headerView.setLayoutParams(headerParams);
                activity.headerView.setVisibility(View.VISIBLE);
            }
        }


    }


}
