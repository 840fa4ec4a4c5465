package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 7, J12: the engine's 2D drawing context over a bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsContextTest {

	@Test
	public void drawsShapesAndTextIntoABitmap() {
		GraphicsImpl g = GraphicsImpl.create(100, 100);
		g.setBrush(Color.RED);
		g.fillRect(10, 10, 40, 40);
		g.setPen(Color.BLUE, 2f, 0, 0, null);
		g.drawLine(0, 60, 100, 60);
		g.drawEllipse(50, 10, 90, 50);
		g.setFont(GraphicsImpl.createFont("sans-serif", true, false), 20f, Color.BLACK);
		g.drawText("Hi".toCharArray(), 2, 10, 70);
		Bitmap b = g.getBitmap();
		assertEquals(Color.RED, b.getPixel(25, 25));
		assertEquals(Color.BLUE, b.getPixel(50, 60));
		assertEquals(Color.BLUE, b.getPixel(70, 10));
		assertEquals(0, b.getPixel(70, 30));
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
		g.save();
		// Right and bottom, not sizes.
		g.setClip(10, 10, 50, 50);
		g.setBrush(Color.GREEN);
		g.fillRect(0, 0, 100, 100);
		Bitmap b = g.getBitmap();
		assertEquals(Color.GREEN, b.getPixel(25, 25));
		assertEquals(0, b.getPixel(5, 5));
		assertEquals(0, b.getPixel(75, 25));
		assertEquals(0, b.getPixel(25, 75));
		g.restore();
		g.fillRect(0, 0, 100, 100);
		assertEquals(Color.GREEN, b.getPixel(75, 75));
		g.free();
	}
}
