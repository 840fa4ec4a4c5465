/*
 * Robolectric tests that start the app through AppRun and compare Utils' device queries with the
 * framework's own values, then exercise its cache-file, asset, bitmap, MIME-type and GUID helpers,
 * and EXIF-aware JPEG loading. The @Before step clears Utils' static cacheDirectory and deviceId,
 * so each test computes them afresh. jpegWithOrientation builds the test images. It compresses a
 * blank bitmap to JPEG and splices in an APP1 EXIF segment with a single orientation entry, in
 * either TIFF byte order. Those bytes are then fed both to ExifParser directly and, through a
 * cache file, to Utils.loadBitmapWithRotation.
 */
package com.app.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;

import exif.ExifParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Device facts and files, assets and bitmaps from Utils. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceFactsTest {
	/** Utils caches per process; each test here is a new app. */
	@Before
	public void newProcess() {
		// Both fields are static, so a value computed under one test's app would otherwise carry
		// into the next; the device-id check below also relies on deviceId starting out null.
		Utils.cacheDirectory = null;
		Utils.deviceId = null;
	}

	@Test
	public void deviceFactsAreTheDevicesOwn() throws Exception {
		App app = AppRun.start().get();
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		Point size = Utils.getScreenSize();
		assertEquals(metrics.widthPixels, size.x);
		assertEquals(metrics.heightPixels, size.y);
		Rect work = Utils.getWorkArea();
		// The work area's right edge is the screen width less the navigation bar width, and its
		// bottom subtracts both the status bar and navigation bar heights from the screen height.
		assertEquals(size.x - Utils.getNavigationBarWidth(), work.right);
		assertEquals(size.y - Utils.getStatusBarHeight() - Utils.getNavigationBarHeight(), work.bottom);
		assertEquals(metrics.densityDpi, Utils.getScreenDpi());
		assertFalse(Utils.isTablet());
		assertEquals(Build.VERSION.SDK_INT, Utils.getAndroidVersionCode());
		assertEquals(Build.VERSION.RELEASE, Utils.getOsVersion());
		assertEquals(Locale.getDefault().toString(), Utils.getDefaultLocale());
		assertEquals(TimeZone.getDefault().getID(), Utils.getDefaultTimeZoneID());
		assertEquals(TimeZone.getDefault().getRawOffset(), Utils.getTimeZoneRawOffset());
		assertTrue(Utils.getTotalMemory() > 0);
		assertTrue(Utils.getUsedMemory() > 0);
		// A sticky battery broadcast with level 80 on scale 100 gives the app a reading to take;
		// 80 percent is expected not to count as low battery.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
		assertFalse(App.isLowBattery());
		String id = Utils.getDeviceID();
		// The id must begin with the device model, spaces turned into underscores, followed by an
		// underscore and a further part.
		assertTrue(id.startsWith(Build.MODEL.replace(" ", "_") + "_"));
		// Dropping the cached id and asking again must give the same string, so the id is
		// reproducible across computations, not only cached.
		Utils.deviceId = null;
		assertEquals(id, Utils.getDeviceID());
		assertEquals(app.getCacheDir().getAbsolutePath(), Utils.getCacheDirectory());
		assertTrue(Utils.canUseExternalStorage());
	}

	@Test
	public void filesAssetsAndBitmaps() throws Exception {
		AppRun.start();
		// createCacheFile creates the file on disk, inside a subfolder of the cache directory
		// named by its first argument.
		File file = Utils.createCacheFile("photos", ".jpg");
		assertTrue(file.exists());
		assertEquals(new File(Utils.getCacheDirectory(), "photos"), file.getParentFile());
		assertTrue(Arrays.asList(Utils.getAssetList("platform_sounds")).contains("ringin.wav.mp3"));
		byte[] sound = Utils.loadAsset("platform_sounds/ringin.wav.mp3");
		assertEquals(3336, sound.length);
		// findAsset returns a byte count, here the same 3336 bytes that loadAsset read for the
		// sibling ringing sound.
		assertEquals(3336, Utils.findAsset("platform_sounds/newMessage.wav.mp3"));
		String dest = file.getParent() + "/copy/";
		// Arguments are the file name, the asset folder with its trailing slash, and the
		// destination folder; the copy keeps the name and the full 3336-byte length.
		assertTrue(Utils.copyAssetToFile("ringin.wav.mp3", "platform_sounds/", dest));
		assertEquals(3336, new File(dest, "ringin.wav.mp3").length());

		// A 2x1 bitmap from a colour array, red then green. Encoding it through compressBitmap and
		// decoding it with createBitmap from a stream must give back the exact green at pixel (1,
		// 0).
		Bitmap logo = Utils.createBitmap(new int[] {Color.RED, Color.GREEN}, 2, 1);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		assertTrue(Utils.compressBitmap(logo, false, png));
		Bitmap back = Utils.createBitmap(new ByteArrayInputStream(png.toByteArray()));
		assertEquals(Color.GREEN, back.getPixel(1, 0));
		// Concatenating 2x1 with 4x3 gives 2 wide and 4 high: the heights add up (1 + 3) and the
		// width follows the first bitmap, not the wider second one.
		Bitmap both = Utils.concatBitmap(logo, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
		assertEquals(2, both.getWidth());
		assertEquals(4, both.getHeight());

		// a 40x20 JPEG whose EXIF says "rotate 90" (orientation 6) loads as 20x40
		File jpeg = new File(file.getParent(), "exif.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			out.write(jpegWithOrientation(40, 20, 6, false));
		}
		Bitmap rotated = Utils.loadBitmapWithRotation("file://" + jpeg);
		assertEquals(20, rotated.getWidth());
		assertEquals(40, rotated.getHeight());

		assertEquals("image/jpeg", Utils.getMimeType("/sdcard/DCIM/Photo.JPG"));
		assertEquals("application/pdf", Utils.getMimeType("file:///x/report.pdf"));
		assertNull(Utils.getMimeType("/x/noextension"));
		byte[] guid = new byte[16];
		Utils.generateGUID(guid);
		// The high nibble 4 of byte 6 and the top bits 10 of byte 8 are the version-4 and variant
		// markers of a random UUID.
		assertEquals(0x40, guid[6] & 0xf0);
		assertEquals(0x80, guid[8] & 0xc0);
	}

	@Test
	public void exifOrientationIsReadInEitherByteOrder() throws Exception {
		// An orientation of 8 written in little-endian (II) order must be read back as 8 when
		// decoded as LITTLE_ENDIAN.
		assertEquals(8, new ExifParser(new ByteArrayInputStream(jpegWithOrientation(4, 2, 8, true))).findTag("Orientation")
				.getIntValue(java.nio.ByteOrder.LITTLE_ENDIAN));
		ExifParser plain = new ExifParser(new ByteArrayInputStream(jpegWithOrientation(4, 2, 0, false)));
		// Orientation 0 makes the helper write no EXIF segment, so there is no tag; four arbitrary
		// bytes must also give null rather than an exception.
		assertNull(plain.findTag("Orientation"));
		assertNull(new ExifParser(new ByteArrayInputStream(new byte[] {1, 2, 3, 4})).findTag("Orientation"));
		AppRun.start();
		File jpeg = new File(Utils.getCacheDirectory(), "upside.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			// Orientation 3 is a 180-degree turn in EXIF, so unlike orientation 6 the loaded size
			// stays 40x20.
			out.write(jpegWithOrientation(40, 20, 3, true));
		}
		Bitmap upside = Utils.loadBitmapWithRotation("file://" + jpeg);
		assertArrayEquals(new int[] {40, 20}, new int[] {upside.getWidth(), upside.getHeight()});
		assertNull(Utils.loadBitmapWithRotation("file:///no/such.jpg"));
	}

	/** A JPEG of the given size with an EXIF block holding only the orientation (none when 0). */
	static byte[] jpegWithOrientation(int width, int height, int orientation, boolean littleEndian) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Only the dimensions matter; the pixels of the blank bitmap are irrelevant.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] image = jpeg.toByteArray();
		if (orientation == 0)
			return image;
		// 26 bytes: an 8-byte TIFF header, a 2-byte entry count, one 12-byte directory entry and a
		// 4-byte next-directory offset (8 + 2 + 12 + 4).
		java.nio.ByteBuffer tiff = java.nio.ByteBuffer.allocate(26)
				.order(littleEndian ? java.nio.ByteOrder.LITTLE_ENDIAN : java.nio.ByteOrder.BIG_ENDIAN);
		// Byte-order mark II or MM, magic 42, first directory at offset 8, one entry with tag
		// 0x0112 (Orientation), type 3 (SHORT) and count 1. Its value fills the first half of the
		// 4-byte value field, padded with a zero short, and the final 0 ends the directory chain.
		// putShort and putInt follow the buffer's byte order, so the same calls produce either
		// layout.
		tiff.put(littleEndian ? (byte) 'I' : (byte) 'M').put(littleEndian ? (byte) 'I' : (byte) 'M').putShort((short) 42)
				.putInt(8).putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1)
				.putShort((short) orientation).putShort((short) 0).putInt(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first two bytes are the JPEG start-of-image marker; the APP1 segment must come
		// directly after them.
		out.write(image, 0, 2);
		// The segment length counts its own two length bytes, the six-byte Exif\0\0 header and the
		// TIFF block: 2 + 6 + 26 = 34. It is written as a high byte then a low byte, and the
		// 0xFFE1 marker is not included.
		int length = 2 + 6 + tiff.capacity();
		out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0});
		out.write(tiff.array());
		out.write(image, 2, image.length - 2);
		return out.toByteArray();
	}
}
