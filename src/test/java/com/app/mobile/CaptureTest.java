/*
 * Tests CaptureActivity for photo, video and audio capture, and tests the static camera queries
 * and the choice between the old Camera API (CameraOldImpl) and Camera2 (CameraNewImpl). Each
 * capture starts with the static CaptureActivity.show and its long argument list. launch builds
 * the activity from the intent that show started. The outcome is read back from the single
 * NativeOnResult call that Engine records. For photos the JPEG the camera delivers is put in
 * Engine.data first, then the shutter and focus callbacks fire, and awaitSave waits for the
 * background save. Native graphics mode gives real pixels, so the tests can decode saved files and
 * check colours at fixed spots.
 */
package com.app.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.CamcorderProfile;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.shadows.util.DataSource;

/** Photo, video and audio capture through CaptureActivity, the camera queries, and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
	/**
	 * The launched App activity, which the capture screen is started from.
	 */
	private App app;

	@Before
	public void setUp() throws Exception {
		AppRun.start();
		app = App.sActivity;
		// Clearing cameraImplClass makes the implementation choice afresh; the Camera2 tests set
		// it to CameraNewImpl, through addCamera2 or directly.
		CaptureActivity.cameraImplClass = null;
		ShadowCamera.clearCameraInfo();
		// Each test starts with one back camera in slot 0 with orientation 90, which the queries
		// test expects as the only camera.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	/** The activity the engine's CaptureActivity.show started. */
	private ActivityController<CaptureActivity> launch() {
		// The intent must name CaptureActivity. setup() then runs create, start and resume, so the
		// controller is live when it is returned.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CaptureActivity.class, intent).setup();
	}

	/** The arguments of the one NativeOnResult call: handle, path, mime, code, extra. */
	private static String[] result() {
		// Each test clears or starts with no recorded calls, so exactly one result must exist.
		List<String> calls = Engine.calls("NativeOnResult");
		assertEquals(1, calls.size());
		String call = calls.get(0);
		// A recorded call reads like "NativeOnResult[7, /path, image/jpeg, 0, x]". The text
		// between the first '[' and the last character is split on ", ", giving {"7", "/path",
		// "image/jpeg", "0", "x"}.
		return call.substring(call.indexOf('[') + 1, call.length() - 1).split(", ");
	}

	/** Shows the photo screen, shoots picture (as the camera's JPEG) and waits until the preview's save ends. */
	private ActivityController<CaptureActivity> takePhoto(Bitmap picture, boolean monochrome, String photostamp) throws Exception {
		// Uses slot 0, the back camera, and leaves the picture as the camera shot it.
		return takePhoto(0, false, picture, monochrome, photostamp);
	}

	/** The camera's JPEG of picture, as the engine stand-in hands it over. */
	private static void cameraShoots(Bitmap picture) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The bitmap is compressed to JPEG at quality 95 and saved under "camera.jpeg".
		picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		Engine.data.put("camera.jpeg", jpeg.toByteArray());
	}

	/** The same with the camera of that slot (0 back, 1 front) and the picture turned upright or not. */
	private ActivityController<CaptureActivity> takePhoto(int slot, boolean autoRotate, Bitmap picture, boolean monochrome, String photostamp) throws Exception {
		cameraShoots(picture);
		// The first argument, 7, is the handle that comes back as result[0]. The picture's own
		// width and height are requested, so the chosen picture size must match its width.
		CaptureActivity.show(7, 0, slot, picture.getWidth(), picture.getHeight(), 90, monochrome, 0, photostamp, null, 0, false, 0, 0, false, false, autoRotate, false);
		ActivityController<CaptureActivity> controller = launch();
		CaptureActivity activity = controller.get();
		assertTrue(activity.cameraController instanceof CameraOldImpl);
		Camera camera = ((CameraOldImpl) activity.cameraController).camera;
		assertEquals(picture.getWidth(), camera.getParameters().getPictureSize().width);

		activity.shutterButton.performClick();
		// A successful autofocus callback takes the shot. Afterwards the controller is inactive
		// and the preview overlay shows while the save runs.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertFalse(activity.controllerActive);
		assertTrue(activity.overlay != null);
		awaitSave(activity);
		return controller;
	}

	/**
	 * Polls for up to 10 s, idling the main looper while saveTask is set. On timeout it returns
	 * quietly, and the following asserts fail instead.
	 */
	private static void awaitSave(CaptureActivity activity) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (activity.saveTask != null && System.currentTimeMillis() < end) {
			AppRun.idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void photoIsSavedGreyWithThePhotostampAndReported() throws Exception {
		Bitmap red = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ActivityController<CaptureActivity> controller = takePhoto(red, true, "STAMP STAMP");
		CaptureActivity activity = controller.get();
		activity.confirmButton.performClick();
		controller.pause().stop().destroy();

		String[] result = result();
		// result holds the handle, the saved path, the mime type and code 0.
		assertEquals("7", result[0]);
		assertEquals("image/jpeg", result[2]);
		assertEquals("0", result[3]);
		assertTrue(result[1].contains("/multimedia/photo/"));
		byte[] saved = Files.readAllBytes(new File(result[1]).toPath());
		Bitmap photo = BitmapFactory.decodeByteArray(saved, 0, saved.length);
		assertEquals(640, photo.getWidth());
		// Pure red turned monochrome must come out grey, with each channel within 12 of the next
		// at (320, 100).
		int middle = photo.getPixel(320, 100);
		assertTrue(Math.abs(Color.red(middle) - Color.green(middle)) < 12 && Math.abs(Color.green(middle) - Color.blue(middle)) < 12);
		// The stamp is yellow text in the bottom-right corner.
		int yellow = 0;
		// The test scans x 320 to 639 and y 380 to 479, the bottom-right quarter of the 640x480
		// photo, for clearly yellow pixels.
		for (int y = 380; y < 480; y++)
			for (int x = 320; x < 640; x++) {
				int p = photo.getPixel(x, y);
				if (Color.red(p) > 160 && Color.green(p) > 160 && Color.blue(p) < 110)
					yellow++;
			}
		assertTrue(yellow > 20);
	}

	/** An 800x600 green picture, blue from its top-left corner to (blueRight, blueBottom). */
	private static Bitmap bluePart(int blueRight, int blueBottom) {
		Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		Canvas canvas = new Canvas(picture);
		// The clip limits drawColor to the rectangle from (0, 0) to the given corner; the rest
		// stays green.
		canvas.clipRect(0, 0, blueRight, blueBottom);
		canvas.drawColor(Color.BLUE);
		return picture;
	}

	/** An 800x600 picture, blue on the left half and green on the right. */
	private static Bitmap halves() {
		return bluePart(400, 600);
	}

	/** Where the preview draws the picture, in view coordinates. */
	private static RectF shown(ZoomImageView view) {
		// The picture's 800x600 bounds are mapped through the view's image matrix into view
		// coordinates.
		RectF rect = new RectF(0, 0, 800, 600);
		view.getImageMatrix().mapRect(rect);
		return rect;
	}

	/** The preview shows the whole picture fitted and centred: its width fills the view. */
	private static void assertFitted(ZoomImageView view) {
		RectF rect = shown(view);
		// Width and centre may differ from the expected values by up to 1 pixel, to allow for
		// rounding.
		assertEquals(view.getWidth(), rect.width(), 1);
		assertEquals(view.getWidth() / 2f, rect.centerX(), 1);
		assertEquals(view.getHeight() / 2f, rect.centerY(), 1);
	}

	/** An 800x600 green picture with its top-left quarter blue. */
	private static Bitmap quarter() {
		return bluePart(400, 300);
	}

	/**
	 * The front camera's quarter() turned upright (three quarter turns clockwise) and mirrored left to right, as the
	 * front preview shows it: 600x800 with the blue quarter at the bottom right.
	 */
	private static void assertUprightAndMirrored(String path) throws Exception {
		byte[] saved = Files.readAllBytes(new File(path).toPath());
		Bitmap photo = BitmapFactory.decodeByteArray(saved, 0, saved.length);
		// A 600x800 photo means a quarter turn happened. Blue at (450, 600), with green both left
		// of it and above it, shows the blue quarter ended up at the bottom right.
		assertEquals(600, photo.getWidth());
		assertEquals(800, photo.getHeight());
		assertTrue(RemoteDesktopTest.near(photo.getPixel(450, 600), Color.BLUE));
		assertTrue(RemoteDesktopTest.near(photo.getPixel(150, 600), Color.GREEN));
		assertTrue(RemoteDesktopTest.near(photo.getPixel(450, 200), Color.GREEN));
	}

	@Test
	public void frontPhotosTurnedUprightAreMirrored() throws Exception {
		// The front camera goes in slot 1 with orientation 270, next to the back camera from
		// setUp.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		ActivityController<CaptureActivity> controller = takePhoto(1, true, quarter(), false, "");
		controller.get().confirmButton.performClick();
		controller.pause().stop().destroy();
		assertUprightAndMirrored(result()[1]);

		// Camera2: the still arrives through the image reader.
		Engine.calls.clear();
		// Camera2 is set up with camera "0" facing front and one 800x600 JPEG size; slot 1 is
		// still passed to show.
		addCamera2(camera2(CameraCharacteristics.LENS_FACING_FRONT, new Size(800, 600)));
		cameraShoots(quarter());
		CaptureActivity.show(12, 0, 1, 800, 600, 90, false, 0, "", null, 0, false, 0, 0, false, false, true, false);
		controller = launch();
		CaptureActivity activity = controller.get();
		CameraNewImpl camera = (CameraNewImpl) activity.cameraController;
		// pictureRequested is set by hand, and onImageAvailable is called with the camera's own
		// reader, as if the still had just arrived.
		activity.pictureRequested = true;
		camera.onImageAvailable(camera.imageReader);
		awaitSave(activity);
		activity.confirmButton.performClick();
		controller.pause().stop().destroy();
		assertUprightAndMirrored(result()[1]);
	}

	@Test
	public void photoPreviewShowsTheWholePictureCentred() throws Exception {
		ActivityController<CaptureActivity> controller = takePhoto(halves(), false, "");
		CaptureActivity activity = controller.get();
		ZoomImageView view = activity.overlay;
		assertFitted(view);
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		RectF rect = shown(view);
		int middle = (int) rect.centerY();
		// The test samples 2 pixels in from the left edge and 3 from the right edge, at the drawn
		// picture's vertical middle, to check that the halves keep their sides.
		assertTrue(RemoteDesktopTest.near(screen.getPixel((int) (rect.left + 2), middle), Color.BLUE));
		assertTrue(RemoteDesktopTest.near(screen.getPixel((int) (rect.right - 3), middle), Color.GREEN));
		// Halfway between the view's top and the picture's top lies empty border, which must stay
		// fully transparent.
		assertEquals(0, Color.alpha(screen.getPixel(view.getWidth() / 2, (int) rect.top / 2)));

		activity.confirmButton.performClick();
		controller.pause().stop().destroy();
		byte[] saved = Files.readAllBytes(new File(result()[1]).toPath());
		// The saved file keeps the picture's full 800 width, whatever the view's size.
		assertEquals(800, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
	}

	/** A touch event with fingers at x[0], x[1]... on the line y. */
	private static MotionEvent touch(int action, float y, float... x) {
		// Finger i gets pointer id i and sits at x[i] on the line y, so index and id match in
		// every event.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[x.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[x.length];
		for (int i = 0; i < x.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x[i];
			coords[i].y = y;
		}
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Two fingers about the view's centre move apart (or together) from one span to another. */
	private static void pinch(View view, float from, float to) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		// Shifting index 1 into the action marks the second finger for POINTER_DOWN and
		// POINTER_UP.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, y, x - from / 2));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, y, x - from / 2, x + from / 2));
		for (int step = 1; step <= 5; step++) {
			// The span moves in five equal steps; from 200 to 500 it goes through 260, 320, 380,
			// 440 and 500.
			float span = from + (to - from) * step / 5;
			view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, y, x - span / 2, x + span / 2));
		}
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, y, x - to / 2, x + to / 2));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, y, x - to / 2));
	}

	@Test
	public void photoPreviewZoomsByPinchAndSnapsBackToTheWholePicture() throws Exception {
		ActivityController<CaptureActivity> controller = takePhoto(halves(), false, "");
		ZoomImageView view = controller.get().overlay;
		float fitted = shown(view).width();
		// Pinching from 200 to 500 zooms in: the scale rises above 1 and the drawn width grows
		// past 1.5 times the fitted width.
		pinch(view, 200, 500);
		assertTrue(view.currentScale > 1);
		assertTrue(shown(view).width() > fitted * 1.5);
		// a pinch that ends below 1 animates back to 1: the whole picture fills the view again
		pinch(view, 600, 180);
		assertTrue(view.currentScale < 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(1, view.currentScale, 0.001);
		assertFitted(view);
		controller.pause().stop().destroy();
	}

	@Test
	public void videoIsRecordedStoppedAndReported() throws Exception {
		// Gives camera 0 a QUALITY_HIGH profile with a 640x480 frame so the recorder can be set
		// up.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
		// Mode 2, the second argument, records video here, as the mp4 result shows; sizes and
		// quality are 0.
		CaptureActivity.show(8, 2, 0, 0, 0, 0, false, 0, null, null, 0, false, 0, 0, false, false, false, false);
		ActivityController<CaptureActivity> controller = launch();
		CaptureActivity activity = controller.get();

		// The first shutter click starts recording, and the second stops it and shows the recorded
		// clip's preview.
		activity.shutterButton.performClick();
		assertTrue(activity.recording);
		activity.shutterButton.performClick();
		assertFalse(activity.recording);
		assertTrue(activity.previewContainer != null);
		activity.confirmButton.performClick();
		controller.pause().stop().destroy();

		String[] result = result();
		assertEquals("8", result[0]);
		assertTrue(result[1].endsWith(".mp4") && new File(result[1]).exists());
		assertEquals("video/mp4", result[2]);
		assertEquals("0", result[3]);
	}

	@Test
	public void theRecordedVideoTurnsLikeTheControlsOnADeviceThatIsLandscapeByNature() throws Exception {
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
		// isNaturalPortrait is static, so its value is saved here. The finally block restores both
		// it and CaptureActivity.isPortrait, so later tests see the device's own orientation.
		boolean natural = Utils.isNaturalPortrait;
		Utils.isNaturalPortrait = false;
		try {
			CaptureActivity.show(8, 2, 0, 0, 0, 0, false, 0, null, null, 0, false, 0, 0, false, false, false, false);
			ActivityController<CaptureActivity> controller = launch();
			CaptureActivity activity = controller.get();
			activity.shutterButton.performClick();
			activity.shutterButton.performClick();
			// On a device that is landscape by nature, the recorded clip's preview is turned by an
			// extra 90 degrees.
			assertEquals(90, activity.previewContainer.extraRotation, 0);
			controller.pause().stop().destroy();
		} finally {
			Utils.isNaturalPortrait = natural;
			CaptureActivity.isPortrait = natural;
		}
	}

	@Test
	public void audioIsRecordedListenedToAndReported() throws Exception {
		// The tools are stored under "MultimediaToolsImpl:9", the key built from handle 9 that
		// show is given below.
		MultimediaToolsImpl tools = new MultimediaToolsImpl(9);
		Engine.data.put("MultimediaToolsImpl:9", tools);
		String out = new File(app.getCacheDir(), "voice.m4a").getPath();
		// The test gives the output file a 3000 ms duration, so the player reports 3000, which
		// becomes the seek bar's maximum.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(out), new ShadowMediaPlayer.MediaInfo(3000, 0));

		// Mode 1 records audio into out at 44100 and 64000; the recording starts as soon as the
		// screen opens.
		CaptureActivity.show(9, 1, 0, 0, 0, 0, false, 0, null, out, 0, false, 44100, 64000, true, false, false, false);
		ActivityController<CaptureActivity> controller = launch();
		CaptureActivity activity = controller.get();
		assertTrue(activity.recording);
		assertTrue(tools.recorder != null);

		// the timer's blink every 500 ms: one is queued when stop removes the shutter button
		Thread.sleep(700);
		// The stop releases the recorder, and the idle lets the posted playback set-up size the
		// seek bar.
		activity.shutterButton.performClick();
		AppRun.idle();
		assertNull(tools.recorder);
		assertEquals(3000, activity.seekBar.getMax());
		activity.confirmButton.performClick();
		controller.pause().stop().destroy();

		String[] result = result();
		assertEquals("9", result[0]);
		// An audio result reports the caller's own output path, not a generated one.
		assertEquals(out, result[1]);
		assertEquals("audio/mp4", result[2]);
		assertEquals("0", result[3]);
	}

	@Test
	public void cameraQueriesAnswerWhatTheDeviceHas() {
		// With one back camera, slot 0 is supported and slot 1 is not. Resolutions come as a count
		// followed by width, height pairs: 3, then 320x240, 640x480 and 800x600.
		assertTrue(CaptureActivity.isCameraSupported());
		assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(0));
		assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
		assertArrayEquals(new int[] {3, 320, 240, 640, 480, 800, 600}, CaptureActivity.getSupportedCameraResolutions(0));
		assertNull(CaptureActivity.getSupportedCameraResolutions(1));
	}

	@Test
	public void camera2QueriesReadTheJpegSizesOfTheCameraFacingThatWay() {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = shadowOf(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		// JPEG streams are the HAL's BLOB format (0x21) inside the map.
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
				.addOutputSize(0x21, new Size(4000, 3000)).addOutputSize(0x21, new Size(1920, 1080)).build());
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
		CaptureActivity.cameraImplClass = CameraNewImpl.class;

		// Camera2 gives a count of 2 and two pairs. The areas are added together so the check
		// holds in either order: 12000000 + 2073600.
		int[] sizes = CaptureActivity.getSupportedCameraResolutions(0);
		assertEquals(5, sizes.length);
		assertEquals(2, sizes[0]);
		assertEquals(4000 * 3000 + 1920 * 1080, sizes[1] * sizes[2] + sizes[3] * sizes[4]);
		// No camera faces front, so slot 1 is unsupported.
		assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
	}

	/** A Camera2 camera facing that way with those JPEG (BLOB 0x21) sizes and a 1280x720 preview (0x22) size. */
	private static CameraCharacteristics camera2(int facing, Size... jpegSizes) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
		// Front cameras get sensor orientation 270 and back cameras 90, like the old-API cameras
		// in the other tests.
		shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_FRONT ? 270 : 90);
		StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x22, new Size(1280, 720));
		for (Size size : jpegSizes)
			map.addOutputSize(0x21, size);
		shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
		return characteristics;
	}

	/** The device's camera "0", and the capture screen uses Camera2. */
	private void addCamera2(CameraCharacteristics characteristics) {
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
		CaptureActivity.cameraImplClass = CameraNewImpl.class;
	}

	/** The device opens (on the camera thread) and the preview surface appears: the preview session runs. */
	private static void preview(CameraNewImpl camera) {
		// Idling the camera thread's looper opens the device, which then posts to the main looper.
		// Only after that does the preview surface become available and the session start.
		shadowOf(camera.handlerThread.getLooper()).idle();
		AppRun.idle();
		SurfaceTexture texture = new SurfaceTexture(0);
		camera.previewView.setSurfaceTexture(texture);
		camera.previewView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
		AppRun.idle();
		assertTrue(camera.captureSession != null && camera.previewing);
	}

	@Test
	public void camera2SwitchGoesToTheOtherCameraAndBack() throws Exception {
		// Camera "1" faces front and camera "0" faces back, so each switch moves between the two
		// ids.
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1",
				camera2(CameraCharacteristics.LENS_FACING_FRONT, new Size(1280, 720)));
		addCamera2(camera2(CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720)));
		CaptureActivity.show(16, 0, 0, 1280, 720, 90, false, 0, "", null, 0, false, 0, 0, false, false, false, false);
		ActivityController<CaptureActivity> controller = launch();
		CaptureActivity activity = controller.get();
		CameraNewImpl camera = (CameraNewImpl) activity.cameraController;
		preview(camera);
		assertEquals("0", camera.cameraDevice.getId());
		// Each switch reopens a device, so preview is run again before the id is checked.
		activity.switchCameraButton.performClick();
		preview(camera);
		assertEquals("1", camera.cameraDevice.getId());
		activity.switchCameraButton.performClick();
		preview(camera);
		assertEquals("0", camera.cameraDevice.getId());
		controller.pause().stop().destroy();
	}

	@Test
	public void camera2IsUsedUnlessTheFirstCameraIsLegacy() {
		CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		int[] levels = {CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
				CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY};
		// Full and limited hardware choose CameraNewImpl, and legacy chooses CameraOldImpl.
		Class<?>[] chosen = {CameraNewImpl.class, CameraNewImpl.class, CameraOldImpl.class};
		for (int i = 0; i < levels.length; i++) {
			CameraCharacteristics characteristics = camera2(CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720));
			shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, levels[i]);
			shadowOf(manager).addCamera("0", characteristics);
			CaptureActivity.cameraImplClass = null;
			assertEquals(chosen[i], CaptureActivity.getCameraImplClass());
			// Camera "0" is removed so the next level can add a fresh camera "0" with new
			// characteristics.
			shadowOf(manager).removeCamera("0");
		}
	}

	@Test
	public void aPhotoSizeOfTheRequestedShapeWinsOverACloserWidth() throws Exception {
		Camera legacy = Camera.open(0);
		// The picture sizes the old camera lists are replaced with one 4:3 size and one 16:9 size.
		legacy.getParameters().set("picture-size-values", "1280x960,1024x576");
		legacy.release();
		CaptureActivity.show(13, 0, 0, 1280, 720, 90, false, 0, "", null, 0, false, 0, 0, false, false, false, false);
		ActivityController<CaptureActivity> controller = launch();
		Camera.Size size = ((CameraOldImpl) controller.get().cameraController).camera.getParameters().getPictureSize();
		// The request is 1280x720, which is 16:9. 1024x576 has the same shape and wins over
		// 1280x960, even though that size matches the width exactly.
		assertEquals(1024, size.width);
		assertEquals(576, size.height);
		controller.pause().stop().destroy();

		addCamera2(camera2(CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 960), new Size(1024, 576)));
		CaptureActivity.show(14, 0, 0, 1280, 720, 90, false, 0, "", null, 0, false, 0, 0, false, false, false, false);
		controller = launch();
		ImageReader reader = ((CameraNewImpl) controller.get().cameraController).imageReader;
		// Camera2 sizes its image reader by the same rule.
		assertEquals(1024, reader.getWidth());
		assertEquals(576, reader.getHeight());
		controller.pause().stop().destroy();
	}

	@Test
	public void camera2PreviewResumedAfterAFocusLockDoesNotRestartTheFocusScanEveryFrame() throws Exception {
		// A lens that focuses, without continuous picture focus: the preview drives focus itself.
		CameraCharacteristics characteristics = camera2(CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720));
		// A minimum focus distance of 10 means the lens can focus, and AUTO is the only focus mode
		// offered.
		shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
		shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO});
		addCamera2(characteristics);
		CaptureActivity.show(15, 0, 0, 1280, 720, 90, false, 0, "", null, 0, false, 0, 0, false, false, false, false);
		ActivityController<CaptureActivity> controller = launch();
		CameraNewImpl camera = (CameraNewImpl) controller.get().cameraController;
		preview(camera);

		// Focus locked without finding focus: the repeating preview resumes.
		camera.captureCallback.onCaptureCompleted(camera.captureSession, null, TotalCaptureResultBuilder.newBuilder()
				.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED).build());
		assertEquals(0, camera.focusState);
		assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_IDLE, (int) camera.requestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER));
		controller.pause().stop().destroy();
	}

	@Test
	public void camera2PreviewStartsOnceTheDeviceOpensAndTheShutterLocksFocusThenShoots() throws Exception {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		// JPEG (BLOB 0x21) and preview (0x22) stream sizes.
		shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
				.addOutputSize(0x21, new Size(1920, 1080)).addOutputSize(0x22, new Size(1920, 1080)).addOutputSize(0x22, new Size(1280, 720)).build());
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
		CaptureActivity.cameraImplClass = CameraNewImpl.class;

		CaptureActivity.show(11, 0, 0, 1920, 1080, 90, false, 0, "", null, 0, false, 0, 0, false, false, false, false);
		ActivityController<CaptureActivity> controller = launch();
		CaptureActivity activity = controller.get();
		CameraNewImpl camera = (CameraNewImpl) activity.cameraController;
		// The device opens on the camera thread, which then posts to the UI thread.
		shadowOf(camera.handlerThread.getLooper()).idle();
		AppRun.idle();
		assertTrue(camera.cameraDevice != null);
		// The preview surface appears after the device opened.
		SurfaceTexture texture = new SurfaceTexture(0);
		camera.previewView.setSurfaceTexture(texture);
		// The surface arrives as 1080x1920. The preview is still sized 1920x1080, matching the
		// requested 1920x1080 picture.
		camera.previewView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
		AppRun.idle();
		assertEquals(new Size(1920, 1080), camera.previewView.getPreviewSize());
		assertTrue(camera.captureSession != null && camera.previewing);
		assertTrue(activity.shutterButton != null);

		// The shutter requests a picture and moves focusState to 1. A result with focus locked and
		// exposure converged moves it to 4.
		activity.shutterButton.performClick();
		assertTrue(activity.pictureRequested);
		assertEquals(1, camera.focusState);
		camera.captureCallback.onCaptureCompleted(camera.captureSession, null, TotalCaptureResultBuilder.newBuilder()
				.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
				.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build());
		assertEquals(4, camera.focusState);
		controller.pause().stop().destroy();
	}

	@Test
	public void backReportsCodeOneAndTheFlashButtonCyclesOffOnAuto() {
		CaptureActivity.show(10, 0, 0, 640, 480, 90, false, 0, "", null, 0, false, 0, 0, false, false, false, false);
		ActivityController<CaptureActivity> controller = launch();
		CaptureActivity activity = controller.get();
		Camera camera = ((CameraOldImpl) activity.cameraController).camera;
		// The flash starts off, and each click goes to on, then auto, then off again;
		// flashlightMode reads 1 after the first click and 0 after the third.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		activity.flashButton.performClick();
		assertEquals(1, activity.flashlightMode);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
		activity.flashButton.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
		activity.flashButton.performClick();
		assertEquals(0, activity.flashlightMode);

		// Going back finishes the screen without a photo, so the result has the path "null" and
		// code 1.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		String[] result = result();
		assertEquals("null", result[1]);
		assertEquals("1", result[3]);
	}
}
