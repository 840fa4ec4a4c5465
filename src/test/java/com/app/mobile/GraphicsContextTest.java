/*
 * Checks the bitmap-backed drawing context by drawing into it and reading pixels back, with native
 * graphics mode so shapes and text are really rasterised. Each context test creates a context of a
 * given size, sets brush, pen, font or clip state, draws, inspects getBitmap() and then calls
 * free(). A freed context is handed out again by the next create, with its paint state reset. The
 * static image helpers are checked on plain bitmaps, without a context.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The engine's 2D drawing context over a bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsContextTest {

	@Test
	public void drawsShapesAndTextIntoABitmap() {
		GraphicsImpl g = GraphicsImpl.create(100, 100);
		g.setBrush(Color.RED);
		g.fillRect(10, 10, 40, 40);
		// A 2-wide blue pen covers pixel (50,60) on the line and the top of the ellipse outline at
		// (70,10).
		g.setPen(Color.BLUE, 2f, 0, 0, null);
		g.drawLine(0, 60, 100, 60);
		g.drawEllipse(50, 10, 90, 50);
		g.setFont(GraphicsImpl.createFont("sans-serif", true, false), 20f, Color.BLACK);
		g.drawText("Hi".toCharArray(), 2, 10, 70);
		Bitmap b = g.getBitmap();
		assertEquals(Color.RED, b.getPixel(25, 25));
		assertEquals(Color.BLUE, b.getPixel(50, 60));
		assertEquals(Color.BLUE, b.getPixel(70, 10));
		// drawEllipse only strokes, so the centre (70,30) of the 50..90 by 10..50 ellipse stays 0,
		// fully transparent.
		assertEquals(0, b.getPixel(70, 30));
		// Counts mostly opaque pixels in the 30 by 25 box at the text origin, 750 pixels in all,
		// rather than matching exact glyphs, which depend on font rasterising.
		int ink = 0;
		for (int x = 10; x < 40; x++)
			for (int y = 70; y < 95; y++)
				if (Color.alpha(b.getPixel(x, y)) > 128)
					ink++;
		assertTrue("text drawn: " + ink, ink > 20);
		g.free();
	}

	@Test
	public void aClipLimitsLaterFillsUntilRestored() {
		GraphicsImpl g = GraphicsImpl.create(100, 100);
		// Saving first lets restore drop the clip set next.
		g.save();
		// Right and bottom, not sizes.
		g.setClip(10, 10, 50, 50);
		g.setBrush(Color.GREEN);
		g.fillRect(0, 0, 100, 100);
		Bitmap b = g.getBitmap();
		assertEquals(Color.GREEN, b.getPixel(25, 25));
		// Points outside the 10..50 square stay transparent even though the fill covered the whole
		// bitmap.
		assertEquals(0, b.getPixel(5, 5));
		assertEquals(0, b.getPixel(75, 25));
		assertEquals(0, b.getPixel(25, 75));
		g.restore();
		// The green brush set after save survives restore; only the clip is undone, so this fill
		// reaches (75,75).
		g.fillRect(0, 0, 100, 100);
		assertEquals(Color.GREEN, b.getPixel(75, 75));
		g.free();
	}

	@Test
	public void aColourBrushReplacesAPatternBrush() {
		GraphicsImpl g = GraphicsImpl.create(20, 20);
		Bitmap pattern = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		pattern.eraseColor(Color.BLUE);
		// A solid blue 4 by 4 bitmap used as a pattern brush tiles the left half.
		g.setBrush(pattern);
		g.fillRect(0, 0, 10, 20);
		g.setBrush(Color.RED);
		g.fillRect(10, 0, 20, 20);
		assertEquals(Color.BLUE, g.getBitmap().getPixel(5, 10));
		assertEquals(Color.RED, g.getBitmap().getPixel(15, 10));
		g.free();
	}

	@Test
	public void aFreedContextIsReusedWithFreshPaints() {
		GraphicsImpl g = GraphicsImpl.create(10, 10);
		g.setBrush(Color.RED);
		g.free();
		GraphicsImpl again = GraphicsImpl.create(10, 10);
		// create hands back the very object freed just before.
		assertSame(g, again);
		again.fillRect(0, 0, 10, 10);
		// The red brush set before free is gone: the reset paint fills opaque black.
		assertEquals(Color.BLACK, again.getBitmap().getPixel(5, 5));
		again.free();
	}

	@Test
	public void imageHelpersRotateScaleAndConvert() {
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		for (int x = 20; x < 40; x++)
			for (int y = 0; y < 20; y++)
				b.setPixel(x, y, Color.RED);
		// A quarter turn clockwise: the left half ends up on top.
		Bitmap turned = GraphicsImpl.rotateImage(b, 90);
		assertEquals(20, turned.getWidth());
		assertEquals(40, turned.getHeight());
		// In the 20 by 40 result, the top half came from the blue left half and the bottom half
		// from the red right half.
		assertEquals(Color.BLUE, turned.getPixel(10, 5));
		assertEquals(Color.RED, turned.getPixel(10, 30));
		Bitmap half = GraphicsImpl.scaleImage(b, 0.5f);
		assertEquals(20, half.getWidth());
		// Scaling by 0.5 halves each side, so x=15 of the result maps to x=30, inside the red
		// half.
		assertEquals(Color.RED, half.getPixel(15, 5));
		int gray = GraphicsImpl.convertImageToGrayScale(b).getPixel(30, 10);
		assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));
		// Depth 32 returns the same bitmap; depth 24 gives a new RGB_565 copy.
		assertSame(b, GraphicsImpl.setColorDepth(b, 32));
		assertEquals(Bitmap.Config.RGB_565, GraphicsImpl.setColorDepth(b, 24).getConfig());
	}
}
