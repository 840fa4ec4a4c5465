package app.scan;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import barcode.BinaryBitmap;
import barcode.MultiFormatReader;

import com.google.zxing.client.android.CaptureActivity;
import com.ndu.IE2024timing.R;

import common.Binarizer;
import common.CallEventSink;
import common.DecodeHintType;
import common.DecodeRequest;
import common.LuminanceSource;
import common.NotFoundException;
import common.ReaderException;
import common.WrappedSource;

import java.util.EnumMap;

/**
 * Runs on the decode thread's looper: decodes one preview frame per R.id.decode message, reports
 * to the activity's handler, and pads each frame to about 300 ms.
 */
public final class DecodeHandler extends Handler {
    public final CaptureActivity activity;
    public final MultiFormatReader multiFormatReader;
    public boolean running = true;
    public MultiFormatReader secondaryReader;

    /**
     * map must hold an int[] under BARCODE_TYPE; secondaryReader stays null unless type 15 is
     * listed.
     */
    public DecodeHandler(CaptureActivity captureActivity, EnumMap map) {
        MultiFormatReader primaryReader = new MultiFormatReader(4);
        this.multiFormatReader = primaryReader;
        primaryReader.setHints(map);
        MultiFormatReader secondary = null;
        this.activity = captureActivity;
        int[] barcodeTypes = (int[]) map.get(DecodeHintType.BARCODE_TYPE);
        int length = barcodeTypes.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            } else if (barcodeTypes[i] == 15) {
                // type 15 also gets a second reader limited to type 30
                EnumMap<DecodeHintType, Object> enumMap = new EnumMap<>(DecodeHintType.class);
                enumMap.put(DecodeHintType.BARCODE_TYPE, new int[]{30});
                // Carries over the result point callback so the second reader reports points like
                // the first.
                enumMap.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, map.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK));
                secondary = new MultiFormatReader(4);
                this.secondaryReader = secondary;
                secondary.setHints(enumMap);
                break;
            } else {
                i++;
            }
        }
        this.secondaryReader = secondary;
    }

    /**
     * Readers with no configured hints get setHints(null) first. Only NotFoundException leads to
     * the retries; any other ReaderException from the first pass propagates.
     */
    public static CallEventSink decodeInternal(LuminanceSource luminanceSource, MultiFormatReader reader) throws ReaderException {
        Binarizer binarizer = new Binarizer(new WrappedSource(luminanceSource));
        BinaryBitmap bitmap = new BinaryBitmap(7, binarizer);
        try {
            if (reader.readers == null) {
                reader.setHints(null);
            }
            return reader.decode(bitmap);
        } catch (NotFoundException notFound) {
            // retry with fixed inverted thresholds
            for (float threshold : new float[]{0.45f, 0.55f, 0.65f}) {
                try {
                    binarizer.threshold = threshold;
                    binarizer.offset = 0.0f;
                    binarizer.inverted = true;
                    // Cleared so the bitmap does not reuse a matrix built with the previous
                    // threshold.
                    bitmap.cachedMatrix = null;
                    if (reader.readers == null) {
                        reader.setHints(null);
                    }
                    return reader.decode(bitmap);
                } catch (NotFoundException ignored) {
                }
            }
            // All three retry thresholds failed.
            throw ReaderException.getInstance();
        }
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        int width;
        // After R.id.quit, running is false and later messages are dropped.
        if (this.running) {
            if (message.what == R.id.decode) {
                long currentTimeMillis = System.currentTimeMillis();
                CallEventSink result = null;
                DecodeRequest request = (DecodeRequest) message.obj;
                LuminanceSource luminanceSource = null;
                request.lock();
                byte[] data = request.data;
                request.lock();
                int i = 0;
                int previewWidth = request.previewWidth;
                request.lock();
                int previewHeight = request.previewHeight;
                // With a zero or negative preview size or framing rect there is no source, the
                // result stays null and decode_failed is sent.
                if (previewWidth > 0 && previewHeight > 0) {
                    Rect rect = request.framingRect;
                    width = rect.width();
                    if (width > 0 && rect.height() > 0) {
                        luminanceSource = new LuminanceSource(data, previewWidth, previewHeight, rect.left, rect.top, rect.width(), rect.height());
                    }
                }
                if (luminanceSource != null) {
                    try {
                        Binarizer binarizer = new Binarizer(luminanceSource);
                        BinaryBitmap bitmap = new BinaryBitmap(7, binarizer);
                        // First pass: threshold 1.0, offset 0, inverted; the secondary reader only
                        // runs if this finds nothing.
                        binarizer.threshold = 1.0f;
                        binarizer.offset = 0.0f;
                        binarizer.inverted = true;
                        bitmap.cachedMatrix = null;
                        if (this.multiFormatReader.readers == null) {
                            this.multiFormatReader.setHints(null);
                        }
                        result = this.multiFormatReader.decode(bitmap);
                    } catch (ReaderException ignored) {
                    }
                    if (result == null && this.secondaryReader != null) {
                        try {
                            Binarizer binarizer2 = new Binarizer(luminanceSource);
                            BinaryBitmap bitmap2 = new BinaryBitmap(7, binarizer2);
                            binarizer2.threshold = 1.0f;
                            binarizer2.offset = 0.0f;
                            binarizer2.inverted = true;
                            bitmap2.cachedMatrix = null;
                            if (this.secondaryReader.readers == null) {
                                this.secondaryReader.setHints(null);
                            }
                            result = this.secondaryReader.decode(bitmap2);
                        } catch (NotFoundException notFound) {
                            try {
                                throw ReaderException.getInstance();
                            } catch (ReaderException ignored) {
                            }
                        }
                        if (result == null) {
                            try {
                                // Last attempt: the secondary reader's default pass plus the retry
                                // thresholds.
                                result = decodeInternal(luminanceSource, this.secondaryReader);
                            } catch (ReaderException ignored) {
                            }
                        }
                        // Both readers are reset after every frame, decoded or not.
                        this.secondaryReader.reset();
                    }
                    this.multiFormatReader.reset();
                }
                CaptureActivityHandler captureActivityHandler = this.activity.handler;
                // Without an activity handler the frame's outcome is dropped.
                if (captureActivityHandler != null) {
                    Message obtain;
                    if (result != null) {
                        obtain = Message.obtain(captureActivityHandler, R.id.decode_succeeded, result);
                        // half-size grayscale thumbnail of the scanned area
                        Bundle bundle = new Bundle();
                        // Samples every second pixel of every second row; odd sizes round down,
                        // e.g. a 641x481 crop gives 320x240.
                        int thumbnailWidth = luminanceSource.width / 2;
                        int thumbnailHeight = luminanceSource.height / 2;
                        int[] pixels = new int[(thumbnailWidth * thumbnailHeight)];
                        byte[] sourceData = luminanceSource.data;
                        int stride = luminanceSource.stride;
                        // Start of the crop inside the full preview buffer: top rows times stride,
                        // plus left.
                        int offset = (luminanceSource.top * stride) + luminanceSource.left;
                        while (i < thumbnailHeight) {
                            int rowStart = i * thumbnailWidth;
                            for (int x = 0; x < thumbnailWidth; x++) {
                                // Multiplying the luminance byte by 65793 (0x010101) copies it
                                // into red, green and blue, with alpha forced to 0xFF; e.g. 0x80
                                // becomes 0xFF808080.
                                pixels[rowStart + x] = (sourceData[(x * 2) + offset] & 255) * 65793 | 0xff000000;
                            }
                            // Advances two rows of the full-width source buffer.
                            offset += stride * 2;
                            i++;
                        }
                        bundle.putIntArray("barcode_thumbnail", pixels);
                        width = luminanceSource.width;
                        bundle.putInt("barcode_thumbnail_width", width / 2);
                        bundle.putInt("barcode_thumbnail_height", luminanceSource.height / 2);
                        // The full crop width lets the receiver scale result points onto the
                        // thumbnail.
                        bundle.putInt("barcode_source_width", width);
                        obtain.setData(bundle);
                    } else {
                        obtain = Message.obtain(captureActivityHandler, R.id.decode_failed);
                    }
                    obtain.sendToTarget();
                }
                // Pads each frame to about 300 ms; e.g. after 120 ms of work it sleeps 180 ms, and
                // with under 20 ms left it does not sleep.
                long remaining = (currentTimeMillis + 300) - System.currentTimeMillis();
                if (remaining >= 20) {
                    try {
                        Thread.sleep(remaining);
                    } catch (InterruptedException ignored) {
                    }
                }
            } else if (message.what == R.id.quit) {
                // Quitting the looper lets the decode thread end, which quitSynchronously waits
                // for with join.
                this.running = false;
                Looper.myLooper().quit();
            }
        }
    }
}
