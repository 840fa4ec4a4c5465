/*
 * Runs on the capture screen's main thread and drives the scan loop between the camera and a
 * background DecodeThread. A restart_preview message arms a one-shot camera preview callback that
 * hands the next frame to the decode thread. A decode_failed message, or a read that is held back,
 * asks the camera for another frame. An accepted decode_succeeded plays feedback, draws the result
 * points on a thumbnail, broadcasts the text and shows an animated result, then schedules
 * restart_preview two seconds later. CODE_39 and ITF reads go through a three-slot ring of recent
 * results before they are accepted, and quitSynchronously stops the preview, shuts the decode
 * thread down and drops queued results.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import alert.ScanFeedback;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.oldcamera.CameraManager;
import com.ndu.IE2024timing.R;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import common.DecodeThread;
import common.ScanCamera;
import common.PreviewCallback;
import common.RecentResult;
import common.ResultAnimationListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CaptureActivityHandler extends Handler {
    public final CaptureActivity activity;
    /**
     * Counts CODE_39 or ITF decodes in a row; a failed decode and any accepted result reset it to
     * 0.
     */
    public int consecutiveResults;
    /**
     * Declared as ScanCamera but always holds the CameraManager given to the constructor, so the
     * casts to CameraManager in this class always succeed.
     */
    public final ScanCamera cameraManager;
    public final DecodeThread decodeThread;
    /**
     * Index of the recentResults slot to overwrite next, cycling 0, 1, 2, 0.
     */
    public int nextSlot;
    /**
     * Ring of the last three decoded texts and formats; its three slots are created once in the
     * constructor and then overwritten in place.
     */
    public final RecentResult[] recentResults;
    /**
     * Set to 2 at construction and after an accepted result, to 1 when a frame is armed or a
     * decode fails, and to 3 by quitSynchronously; restart_preview only acts while it is 2.
     */
    public int state;

    public CaptureActivityHandler(CaptureActivity captureActivity, CameraManager cameraManager, int[] barcodeTypes) {
        this.recentResults = new RecentResult[3];
        this.activity = captureActivity;
        DecodeThread decodeThread = new DecodeThread(captureActivity, captureActivity.viewfinderView, barcodeTypes);
        this.decodeThread = decodeThread;
        // The thread starts before its handler exists, so every later use of decodeThread.handler
        // first waits on handlerInitLatch.
        decodeThread.start();
        this.state = 2;
        for (int i = 0; i < 3; i++) {
            this.recentResults[i] = new RecentResult();
        }
        this.cameraManager = cameraManager;
        // Registers this handler on the camera manager; the initial state of 2 lets the first
        // restart_preview arm a frame.
        cameraManager.handler = this;
    }

    /**
     * Tears the scan loop down on the calling thread; setting state 3 first means a
     * restart_preview still in the queue can no longer arm a frame.
     */
    public final void quitSynchronously() {
        this.state = 3;
        CameraManager cameraManager = (CameraManager) this.cameraManager;
        synchronized (cameraManager) {
            Camera camera = cameraManager.camera;
            // Only a running preview is stopped; clearing the callback's handler and message
            // detaches it from the decode handler.
            if (camera != null && cameraManager.previewing) {
                camera.stopPreview();
                PreviewCallback previewCallback = cameraManager.previewCallback;
                previewCallback.handler = null;
                previewCallback.message = 0;
                cameraManager.previewing = false;
            }
            // The camera manager is removed as surface callback and its surface view is taken out
            // of main_layout and forgotten.
            SurfaceView surfaceView = cameraManager.surfaceView;
            if (surfaceView != null) {
                surfaceView.getHolder().removeCallback(cameraManager);
                ((FrameLayout) cameraManager.activity.findViewById(R.id.main_layout)).removeView(cameraManager.surfaceView);
                cameraManager.surfaceView = null;
            }
        }
        DecodeThread decodeThread = this.decodeThread;
        try {
            // Waits until the decode thread has created its handler so the quit message has a
            // target; an interrupt just skips the wait.
            decodeThread.handlerInitLatch.await();
        } catch (InterruptedException ignored) {
        }
        Message.obtain(decodeThread.handler, R.id.quit).sendToTarget();
        try {
            // Waits at most 500 ms for the decode thread to end, and shutdown goes on even if it
            // has not.
            decodeThread.join(500L);
        } catch (InterruptedException ignored) {
        }
        // Drops results already queued by the decode thread so none is handled after shutdown.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        int what = message.what;
        CaptureActivity captureActivity = this.activity;
        DecodeThread decodeThread = this.decodeThread;
        ScanCamera scanCamera = this.cameraManager;
        if (what == R.id.restart_preview) {
            Log.d("b", "Got restart preview message");
            // Because it acts only in state 2 and then sets 1, a second restart_preview that
            // arrives while a frame is already armed is ignored.
            if (this.state == 2) {
                this.state = 1;
                try {
                    decodeThread.handlerInitLatch.await();
                } catch (InterruptedException ignored) {
                }
                DecodeHandler decodeHandler = decodeThread.handler;
                CameraManager cameraManager = (CameraManager) scanCamera;
                synchronized (cameraManager) {
                    Camera camera = cameraManager.camera;
                    // A one-shot callback is armed only while the camera is previewing, so exactly
                    // one frame reaches the decode handler as a decode message; otherwise no frame
                    // is requested.
                    if (camera != null && cameraManager.previewing) {
                        PreviewCallback previewCallback = cameraManager.previewCallback;
                        previewCallback.handler = decodeHandler;
                        previewCallback.message = R.id.decode;
                        camera.setOneShotPreviewCallback(previewCallback);
                    }
                }
                captureActivity.viewfinderView.invalidate();
            }
            // Returns without the trailing requestPreviewFrame, because the armed one-shot
            // callback already delivers the frame.
            return;
        } else if (what == R.id.decode_succeeded) {
            Result result = (Result) message.obj;
            // Format codes are the BarcodeFormat ordinal plus one, so 3 is CODE_39, 8 is EAN_13, 9
            // is ITF and 15 is UPC_A, as the names in the log below list; any code outside 1 to 17
            // logs as null.
            int format = result.getBarcodeFormat().ordinal() + 1;
            String resultText = result.getText();
            Log.d("b", "Got result. "
                    + (format == 1 ? "AZTEC"
                    : format == 2 ? "CODABAR"
                    : format == 3 ? "CODE_39"
                    : format == 4 ? "CODE_93"
                    : format == 5 ? "CODE_128"
                    : format == 6 ? "DATA_MATRIX"
                    : format == 7 ? "EAN_8"
                    : format == 8 ? "EAN_13"
                    : format == 9 ? "ITF"
                    : format == 10 ? "MAXICODE"
                    : format == 11 ? "PDF_417"
                    : format == 12 ? "QR_CODE"
                    : format == 13 ? "RSS_14"
                    : format == 14 ? "RSS_EXPANDED"
                    : format == 15 ? "UPC_A" : format == 16 ? "UPC_E" : format == 17 ? "UPC_EAN_EXTENSION" : "null")
                    + " #" + this.consecutiveResults + ": " + resultText);
            // Every decoded result, whether accepted or not, overwrites the next ring slot; for
            // example with nextSlot 2, slot 2 is filled and nextSlot wraps to 0.
            int slot = this.nextSlot;
            RecentResult[] recentResultArr = this.recentResults;
            RecentResult slotResult = recentResultArr[slot];
            slotResult.text = resultText;
            slotResult.format = format;
            this.nextSlot = (this.nextSlot + 1) % 3;
            // CODE_39 and ITF reads are only accepted after three in a row, settled by the most frequent recent result
            if (format == 3 || format == 9) {
                // Each CODE_39 or ITF read raises the count; below three the read is held back by
                // setting result to null, and another frame is requested further down without any
                // change to state.
                int count = this.consecutiveResults + 1;
                this.consecutiveResults = count;
                // Example: three CODE_39 reads with no failure between them give counts 1 and 2,
                // both held back, and then 3; by then those three reads have filled all three
                // slots.
                if (count >= 3) {
                    // The first vote counts only slots whose format is neither CODE_39 nor ITF,
                    // grouping slots by RecentResult equality.
                    HashMap hashMap = new HashMap();
                    for (int k = 0; k < 3; k++) {
                        RecentResult recentResult = recentResultArr[k];
                        if (!(recentResult.format == 3 || recentResult.format == 9)) {
                            if (hashMap.containsKey(recentResult)) {
                                hashMap.put(recentResult, Integer.valueOf(((Integer) hashMap.get(recentResult)).intValue() + 1));
                            } else {
                                hashMap.put(recentResult, 1);
                            }
                        }
                    }
                    RecentResult best = null;
                    int bestCount = 0;
                    // Only a strictly greater count replaces best, so among tied entries the one
                    // the HashMap iterates first wins.
                    for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                        if (((Integer) entry.getValue()).intValue() > bestCount) {
                            best = (RecentResult) entry.getKey();
                            bestCount = ((Integer) entry.getValue()).intValue();
                        }
                    }
                    if (bestCount <= 0) {
                        best = null;
                    }
                    // If no slot qualified for the first vote, the vote is repeated over all three
                    // slots.
                    if (best == null) {
                        HashMap allCounts = new HashMap();
                        for (int k = 0; k < 3; k++) {
                            RecentResult recentResult = recentResultArr[k];
                            if (allCounts.containsKey(recentResult)) {
                                allCounts.put(recentResult, Integer.valueOf(((Integer) allCounts.get(recentResult)).intValue() + 1));
                            } else {
                                allCounts.put(recentResult, 1);
                            }
                        }
                        int allBestCount = 0;
                        best = null;
                        for (Map.Entry entry : (Set<Map.Entry>) allCounts.entrySet()) {
                            if (((Integer) entry.getValue()).intValue() > allBestCount) {
                                best = (RecentResult) entry.getKey();
                                allBestCount = ((Integer) entry.getValue()).intValue();
                            }
                        }
                        if (allBestCount <= 0) {
                            best = null;
                        }
                    }
                    // The winning slot's text and format replace the current read, while result
                    // still supplies this decode's result points.
                    if (best != null) {
                        resultText = best.text;
                        format = best.format;
                    } else {
                        result = null;
                    }
                } else {
                    result = null;
                }
            }
            // An accepted result resets the run count and sets state 2, so the delayed
            // restart_preview will arm the next frame.
            if (result != null) {
                this.consecutiveResults = 0;
                this.state = 2;
                BaseBundle data = message.getData();
                Bitmap scaledRGBA32Bitmap = null;
                float scaleFactor = 1.0f;
                // The thumbnail bundle comes from DecodeHandler; the pixel array is read with a
                // row stride equal to its width and copied into a mutable ARGB_8888 bitmap so the
                // canvas can draw on it.
                if (data != null) {
                    int[] intArray = data.getIntArray("barcode_thumbnail");
                    int thumbnailWidth = data.getInt("barcode_thumbnail_width");
                    int thumbnailHeight = data.getInt("barcode_thumbnail_height");
                    int sourceWidth = data.getInt("barcode_source_width");
                    if (intArray != null) {
                        scaledRGBA32Bitmap = Bitmap.createBitmap(intArray, 0, thumbnailWidth, thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
                        // scaleFactor maps result points from the cropped source to the thumbnail:
                        // a 600-wide source with a 300-wide thumbnail gives 0.5, so a point at x
                        // 400 is drawn at x 200.
                        scaleFactor = (float) thumbnailWidth / sourceWidth;
                    }
                }
                Log.d("b", "Return result: " + resultText);
                captureActivity.inactivityTimer.onActivity();
                // Beep, vibration and point drawing happen only when a thumbnail bitmap was built.
                if (scaledRGBA32Bitmap != null) {
                    ScanFeedback scanFeedback = captureActivity.beepManager;
                    if (scanFeedback.beepEnabled) {
                        MediaPlayer mediaPlayer = scanFeedback.mediaPlayer;
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        }
                    }
                    if (scanFeedback.vibrateEnabled) {
                        ((Vibrator) scanFeedback.activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
                    }
                    ResultPoint[] resultPointArr = result.getResultPoints();
                    if (resultPointArr != null && resultPointArr.length > 0) {
                        Canvas canvas = captureActivity.canvas;
                        canvas.setBitmap(scaledRGBA32Bitmap);
                        Paint paint = captureActivity.paint;
                        // Two points are joined by a 4 px line, and four points on UPC_A or EAN_13
                        // become two hairline segments (stroke width 0), from point 0 to 1 and
                        // from 2 to 3. Any other count is drawn as 10 px dots, and null points are
                        // skipped in every case.
                        if (resultPointArr.length == 2) {
                            paint.setStrokeWidth(4.0f);
                            ResultPoint start = resultPointArr[0];
                            ResultPoint end = resultPointArr[1];
                            if (!(start == null || end == null)) {
                                canvas.drawLine(start.getX() * scaleFactor, start.getY() * scaleFactor, end.getX() * scaleFactor, end.getY() * scaleFactor, paint);
                            }
                        } else if (resultPointArr.length == 4 && (format == 15 || format == 8)) {
                            paint.setStrokeWidth(0.0f);
                            ResultPoint firstStart = resultPointArr[0];
                            ResultPoint firstEnd = resultPointArr[1];
                            if (!(firstStart == null || firstEnd == null)) {
                                canvas.drawLine(firstStart.getX() * scaleFactor, firstStart.getY() * scaleFactor, firstEnd.getX() * scaleFactor, firstEnd.getY() * scaleFactor, paint);
                            }
                            ResultPoint secondStart = resultPointArr[2];
                            ResultPoint secondEnd = resultPointArr[3];
                            if (!(secondStart == null || secondEnd == null)) {
                                canvas.drawLine(secondStart.getX() * scaleFactor, secondStart.getY() * scaleFactor, secondEnd.getX() * scaleFactor, secondEnd.getY() * scaleFactor, paint);
                            }
                        } else {
                            paint.setStrokeWidth(10.0f);
                            for (ResultPoint point : resultPointArr) {
                                if (point != null) {
                                    canvas.drawPoint(point.getX() * scaleFactor, point.getY() * scaleFactor, paint);
                                }
                            }
                        }
                    }
                }
                // Broadcasts the final text under the BARCODE_RECEIVED extra, restricted to this
                // app's package; after a vote that text comes from the winning slot.
                Intent intent = new Intent();
                intent.setAction("com.zxing.scanner.BARCODE_RECEIVED");
                intent.putExtra("BARCODE_RECEIVED", resultText);
                intent.setPackage(captureActivity.getPackageName());
                // From API 24 on, each receiver found in this package gets its own explicit send,
                // and nothing is sent if none is found. The same Intent is reused, so each
                // setClassName replaces the previous target.
                if (Build.VERSION.SDK_INT >= 24) {
                    List<ResolveInfo> queryBroadcastReceivers = captureActivity.getPackageManager().queryBroadcastReceivers(intent, 0);
                    for (ResolveInfo resolveInfo : queryBroadcastReceivers) {
                        ActivityInfo activityInfo = resolveInfo.activityInfo;
                        intent.setClassName(activityInfo.packageName, activityInfo.name);
                        captureActivity.sendBroadcast(intent);
                    }
                } else {
                    captureActivity.sendBroadcast(intent);
                }
                // Schedules restart_preview on the activity's handler two seconds later; until it
                // arrives no new frame is requested, because this branch returns before the
                // trailing request.
                Handler handler = captureActivity.handler;
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(R.id.restart_preview, 2000L);
                }
                String statusText = captureActivity.statusText;
                // The status text is replaced only when it is non-empty, but the status view is
                // shown either way.
                if (statusText != null && statusText.length() > 0) {
                    captureActivity.statusView.setText(captureActivity.statusText);
                }
                captureActivity.statusView.setVisibility(View.VISIBLE);
                captureActivity.viewfinderView.setVisibility(View.VISIBLE);
                // Places the result view over the viewfinder frame, one pixel larger in each
                // dimension; the bitmap set on it is null when no thumbnail came.
                Rect frame = captureActivity.viewfinderView.getFrame();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frame.width() + 1, frame.height() + 1);
                layoutParams.leftMargin = frame.left;
                layoutParams.topMargin = frame.top;
                captureActivity.resultBitmapView.setLayoutParams(layoutParams);
                captureActivity.resultBitmapView.setImageBitmap(scaledRGBA32Bitmap);
                captureActivity.resultContainer.removeAllViews();
                captureActivity.resultContainer.addView(captureActivity.resultBitmapView);
                captureActivity.resultBitmapView.setVisibility(View.VISIBLE);
                Animation loadAnimation = AnimationUtils.loadAnimation(captureActivity, R.animator.scan_animation);
                loadAnimation.setAnimationListener(new ResultAnimationListener(captureActivity));
                captureActivity.resultBitmapView.startAnimation(loadAnimation);
                captureActivity.viewfinderView.drawing = false;
                return;
            }
        } else if (what == R.id.decode_failed) {
            // A failed decode breaks any CODE_39 or ITF run and sets state 1 before the next frame
            // is requested.
            this.consecutiveResults = 0;
            this.state = 1;
        } else {
            // Other message codes are ignored.
            return;
        }
        try {
            // Reached by decode_failed and by held-back reads: waits for the decode handler to
            // exist, then asks the camera for the next preview frame to go to it.
            decodeThread.handlerInitLatch.await();
        } catch (InterruptedException ignored) {
        }
        DecodeHandler decodeHandler = decodeThread.handler;
        ((CameraManager) scanCamera).requestPreviewFrame(decodeHandler);
    }
}
