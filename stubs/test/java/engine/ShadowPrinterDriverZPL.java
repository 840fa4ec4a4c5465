package engine;

import com.app.mobile.PrinterDriverZPL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for the ZPL graphic encoder: ARGB pixels to GRF, one bit per pixel (1 = black dot), rows padded
 * to whole bytes, leftmost pixel in the high bit.
 */
@Implements(PrinterDriverZPL.class)
public class ShadowPrinterDriverZPL {
	@Implementation
	protected static byte[] encodeBitmapToGRF(int[] pixels, int height, int width) {
		int rowBytes = (width + 7) / 8;
		byte[] out = new byte[rowBytes * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				if (dark(pixels[y * width + x]))
					out[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
		return out;
	}

	static boolean dark(int argb) {
		int a = argb >>> 24, r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
		return a >= 128 && (r * 299 + g * 587 + b * 114) / 1000 < 128;
	}
}
