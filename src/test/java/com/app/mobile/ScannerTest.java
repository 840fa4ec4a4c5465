package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** The barcode scanner decodes preview frames and broadcasts the text; CODE_39 needs three reads in a row. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	private static final String ACTION = "com.zxing.scanner.BARCODE_RECEIVED";
	private CaptureActivity scanner;
	private Camera camera;

	@Before
	public void setUp() throws Exception {
		AppRun.start();
		// A single back camera turned 90 degrees, so the 640x480 landscape preview is shown on a
		// portrait surface.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// A receiver of this package declared for the result action.
		ComponentName receiver = new ComponentName(RuntimeEnvironment.getApplication(), "com.ndu.IE2024timing.BarcodeReceiver");
		// The result intent is addressed to the receiver found for the action; the component is
		// checked below.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addReceiverIfNotPresent(receiver);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(ACTION));

		scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		shadowOf(scanner.cameraManager.surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 470);
		AppRun.idle();
		camera = scanner.cameraManager.camera;
	}

	/** An NV21 preview frame of the camera's 640x480 with the code drawn black on white in its middle. */
	private static byte[] frame(BitMatrix code) {
		// NV21 holds a full Y plane plus interleaved VU at half size: 640*480*3/2 = 460800 bytes.
		byte[] yuv = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(yuv, (byte) 255);
		// Chroma 128 is neutral, so the frame stays grey-scale.
		java.util.Arrays.fill(yuv, 640 * 480, yuv.length, (byte) 128);
		if (code != null) {
			// Centres the code, e.g. the 240x240 QR starts at (200, 120).
			int left = (640 - code.getWidth()) / 2, top = (480 - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++)
				for (int x = 0; x < code.getWidth(); x++)
					if (code.get(x, y))
						yuv[(top + y) * 640 + left + x] = 0;
		}
		return yuv;
	}

	private static List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	/** Hands one frame to the scanner and waits until it asked for the next frame or broadcast a result. */
	private void scan(BitMatrix code) throws InterruptedException {
		int sent = broadcasts().size();
		shadowOf(camera).invokePreviewCallback(frame(code));
		// The loop stops once the scanner asks for the next frame or broadcasts. A 5 s timeout
		// does not fail the test; the asserts that follow decide.
		long end = System.currentTimeMillis() + 5000;
		do {
			Thread.sleep(20);
			AppRun.idle();
		} while (scanner.cameraManager.previewCallback.handler == null && broadcasts().size() == sent && System.currentTimeMillis() < end);
	}

	@Test
	public void qrCodeFrameIsDecodedShownAndBroadcast() throws Exception {
		scan(new QRCodeWriter().encode("scanner", BarcodeFormat.QR_CODE, 240, 240));

		assertEquals(1, broadcasts().size());
		Intent intent = broadcasts().get(0);
		assertEquals(ACTION, intent.getAction());
		assertEquals("scanner", intent.getStringExtra("BARCODE_RECEIVED"));
		assertEquals("com.ndu.IE2024timing.BarcodeReceiver", intent.getComponent().getClassName());
		// The thumbnail is the framing rect at half size: 435x480 in the frame's axes.
		assertEquals(217, ((BitmapDrawable) scanner.resultBitmapView.getDrawable()).getBitmap().getWidth());
		assertEquals(240, ((BitmapDrawable) scanner.resultBitmapView.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void code39NeedsThreeReadsInARowAndAFailedFrameStartsOver() throws Exception {
		BitMatrix code39 = new Code39Writer().encode("CODE-39", BarcodeFormat.CODE_39, 360, 100);
		scan(code39);
		// A frame with no code resets the count, so the three reads below start over.
		scan(null);
		scan(code39);
		scan(code39);
		assertEquals(0, broadcasts().size());
		scan(code39);
		assertEquals(1, broadcasts().size());
		assertEquals("CODE-39", broadcasts().get(0).getStringExtra("BARCODE_RECEIVED"));

		// After an accepted read the scan goes on 2 s later; an EAN-13 counts at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		scan(new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 300, 100));
		assertEquals(2, broadcasts().size());
		assertEquals("5901234123457", broadcasts().get(1).getStringExtra("BARCODE_RECEIVED"));
	}
}
