/*
 * Starts a looper thread for decoding and gives its readers their hints: the raw type codes, the
 * formats derived from them and the result point callback. Other threads must wait on
 * handlerInitLatch before reading handler, because handler is set on the new thread.
 */
package common;

import android.os.Looper;

import app.scan.DecodeHandler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The decode thread: its looper runs the DecodeHandler, which exists once handlerInitLatch opens.
 * The barcode type codes (1..17, zxing's BarcodeFormat order) travel under DecodeHintType.OTHER and
 * become the readers' POSSIBLE_FORMATS.
 */
public final class DecodeThread extends Thread {
	public final CaptureActivity activity;
	public final EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
	public final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	public DecodeHandler handler;

	public DecodeThread(CaptureActivity activity, ResultPointCallback callback, int[] barcodeTypes) {
		this.activity = activity;
		hints.put(DecodeHintType.OTHER, barcodeTypes);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats(barcodeTypes));
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);
	}

	/**
	 * Codes outside 1..values().length are dropped; e.g. {1, 3, 0} yields the first and third
	 * BarcodeFormat constants.
	 */
	public static List<BarcodeFormat> formats(int[] types) {
		List<BarcodeFormat> formats = new ArrayList<>();
		BarcodeFormat[] all = BarcodeFormat.values();
		for (int type : types)
			if (type >= 1 && type <= all.length)
				formats.add(all[type - 1]);
		return formats;
	}

	@Override
	public void run() {
		// prepare must come first so the DecodeHandler binds to this thread's looper; loop then
		// blocks until that looper quits.
		Looper.prepare();
		handler = new DecodeHandler(activity, hints);
		handlerInitLatch.countDown();
		Looper.loop();
	}
}
