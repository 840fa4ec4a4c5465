/*
 * Runs on the decode thread and turns each preview frame into a decode result for the capture
 * screen. A decode message carries a DecodeRequest whose frame is cropped to its framing
 * rectangle, and the primary MultiFormatReader tries it once. If that finds nothing and a
 * secondary reader exists, the secondary reader tries the frame directly and then through
 * decodeInternal's threshold retries. The outcome goes to the activity's CaptureActivityHandler,
 * as decode_succeeded with a thumbnail bundle or as decode_failed, and each frame is padded to
 * about 300 ms; a quit message stops handling and ends the thread's looper.
 */
package app.scan;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;

import com.google.zxing.client.android.CaptureActivity;
import com.ndu.IE2024timing.R;

import common.Binarizer;
import common.DecodeRequest;
import common.DecodeThread;
import common.WrappedSource;

import java.util.EnumMap;

public final class DecodeHandler extends Handler {
    public final CaptureActivity activity;
    public final MultiFormatReader multiFormatReader;
    /**
     * Cleared by quit, after which every message is ignored.
     */
    public boolean running = true;
    /**
     * Holds a reader only when type 15 appears among the requested types; every use checks it for
     * null first.
     */
    public MultiFormatReader secondaryReader;

    /**
     * map must hold an int[] under OTHER; secondaryReader stays null unless type 15 is
     * listed.
     */
    public DecodeHandler(CaptureActivity captureActivity, EnumMap map) {
        // The primary reader uses the given hints unchanged.
        MultiFormatReader primaryReader = new MultiFormatReader();
        this.multiFormatReader = primaryReader;
        primaryReader.setHints(map);
        MultiFormatReader secondary = null;
        this.activity = captureActivity;
        int[] barcodeTypes = (int[]) map.get(DecodeHintType.OTHER);
        int length = barcodeTypes.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            } else if (barcodeTypes[i] == 15) {
                // type 15 also gets a second reader limited to type 30
                EnumMap<DecodeHintType, Object> enumMap = new EnumMap<>(DecodeHintType.class);
                enumMap.put(DecodeHintType.OTHER, new int[]{30});
                enumMap.put(DecodeHintType.POSSIBLE_FORMATS, DecodeThread.formats(new int[]{30}));
                // The secondary reader gets the same result point callback as the primary one, so
                // points from both reach one receiver.
                enumMap.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, map.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK));
                secondary = new MultiFormatReader();
                this.secondaryReader = secondary;
                secondary.setHints(enumMap);
                // Only the first 15 matters, because the search stops there.
                break;
            } else {
                i++;
            }
        }
        this.secondaryReader = secondary;
    }

    /**
     * Only NotFoundException leads to the retries. Any other ReaderException from the first
     * attempt or from a retry goes straight to the caller. The one binarizer is changed in place
     * between attempts, and after the three retries fail a NotFoundException is thrown.
     */
    public static Result decodeInternal(LuminanceSource luminanceSource, MultiFormatReader reader) throws ReaderException {
        Binarizer binarizer = new Binarizer(new WrappedSource(luminanceSource));
        BinaryBitmap bitmap = new BinaryBitmap(binarizer);
        try {
            return reader.decodeWithState(bitmap);
        } catch (NotFoundException notFound) {
            // retry with fixed inverted thresholds
            for (float threshold : new float[]{0.45f, 0.55f, 0.65f}) {
                try {
                    binarizer.threshold = threshold;
                    binarizer.offset = 0.0f;
                    binarizer.inverted = true;
                    // A new bitmap, so the matrix built with the previous threshold is not reused.
                    bitmap = new BinaryBitmap(binarizer);
                    return reader.decodeWithState(bitmap);
                } catch (NotFoundException ignored) {
                }
            }
            throw NotFoundException.getNotFoundInstance();
        }
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        int width;
        if (this.running) {
            if (message.what == R.id.decode) {
                long currentTimeMillis = System.currentTimeMillis();
                Result result = null;
                DecodeRequest request = (DecodeRequest) message.obj;
                PlanarYUVLuminanceSource luminanceSource = null;
                request.lock();
                byte[] data = request.data;
                request.lock();
                int previewWidth = request.previewWidth;
                request.lock();
                int previewHeight = request.previewHeight;
                // A frame with a non-positive preview size or an empty framing rectangle leaves
                // luminanceSource null, so no decode runs and decode_failed is sent.
                if (previewWidth > 0 && previewHeight > 0) {
                    Rect rect = request.framingRect;
                    width = rect.width();
                    if (width > 0 && rect.height() > 0) {
                        // Crops the frame to the framing rectangle without mirroring, so the
                        // rectangle must lie within the preview frame's coordinates.
                        luminanceSource = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight, rect.left, rect.top, rect.width(), rect.height(), false);
                    }
                }
                if (luminanceSource != null) {
                    try {
                        // The first pass uses a fresh binarizer with threshold 1.0, offset 0 and
                        // inversion; any ReaderException just leaves result null.
                        Binarizer binarizer = new Binarizer(luminanceSource);
                        BinaryBitmap bitmap = new BinaryBitmap(binarizer);
                        binarizer.threshold = 1.0f;
                        binarizer.offset = 0.0f;
                        binarizer.inverted = true;
                        result = this.multiFormatReader.decodeWithState(bitmap);
                    } catch (ReaderException ignored) {
                    }
                    // The secondary reader runs only when the primary found nothing: first with
                    // the same binarizer settings, then through decodeInternal's threshold
                    // retries.
                    if (result == null && this.secondaryReader != null) {
                        try {
                            Binarizer binarizer = new Binarizer(luminanceSource);
                            BinaryBitmap bitmap = new BinaryBitmap(binarizer);
                            binarizer.threshold = 1.0f;
                            binarizer.offset = 0.0f;
                            binarizer.inverted = true;
                            result = this.secondaryReader.decodeWithState(bitmap);
                        } catch (NotFoundException notFound) {
                            try {
                                throw NotFoundException.getNotFoundInstance();
                            } catch (ReaderException ignored) {
                            }
                        }
                        if (result == null) {
                            try {
                                result = decodeInternal(luminanceSource, this.secondaryReader);
                            } catch (ReaderException ignored) {
                            }
                        }
                        // Both readers are reset after every frame that was decoded, so no reader
                        // state carries over to the next frame.
                        this.secondaryReader.reset();
                    }
                    this.multiFormatReader.reset();
                }
                // If the activity has no CaptureActivityHandler, the outcome is dropped.
                CaptureActivityHandler captureActivityHandler = this.activity.handler;
                if (captureActivityHandler != null) {
                    Message obtain;
                    if (result != null) {
                        obtain = Message.obtain(captureActivityHandler, R.id.decode_succeeded, result);
                        // half-size grayscale thumbnail of the scanned area
                        Bundle bundle = new Bundle();
                        // luminanceSource is non-null here, because result can only be set after
                        // it was built.
                        int[] pixels = luminanceSource.renderThumbnail();
                        bundle.putIntArray("barcode_thumbnail", pixels);
                        width = luminanceSource.getWidth();
                        // The thumbnail width is half the cropped width and is also the row stride
                        // CaptureActivityHandler uses to rebuild the bitmap; the full width lets
                        // it scale result points.
                        bundle.putInt("barcode_thumbnail_width", width / 2);
                        bundle.putInt("barcode_thumbnail_height", luminanceSource.getThumbnailHeight());
                        bundle.putInt("barcode_source_width", width);
                        obtain.setData(bundle);
                    } else {
                        obtain = Message.obtain(captureActivityHandler, R.id.decode_failed);
                    }
                    obtain.sendToTarget();
                }
                // Pads each frame to about 300 ms from the start of handling: a 120 ms decode
                // sleeps 180 ms, while a 290 ms one leaves 10 ms, under the 20 ms minimum, so
                // there is no sleep. The sleep comes after the outcome is sent and holds up the
                // next message on this thread.
                long remaining = (currentTimeMillis + 300) - System.currentTimeMillis();
                if (remaining >= 20) {
                    try {
                        Thread.sleep(remaining);
                    } catch (InterruptedException ignored) {
                    }
                }
            } else if (message.what == R.id.quit) {
                // Stops handling further messages and quits this thread's looper.
                this.running = false;
                Looper.myLooper().quit();
            }
        }
    }
}
