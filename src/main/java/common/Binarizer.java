/*
 * Turns a luminance source into black and white bits, either through a fresh HybridBinarizer or
 * through one global cut set between the darkest and brightest pixel seen, then optionally flips
 * every bit. getBlackRow and getBlackMatrix share cut, and createBinarizer carries all three
 * settings to a binarizer for a new source.
 */
package common;

import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

/**
 * A threshold of 1 or more binarizes adaptively (zxing's HybridBinarizer); a lower one sets a
 * global cut at that fraction of the luminance range, plus offset (in 0..1 of the range). inverted
 * true marks pixels darker than the cut as black, false the lighter ones.
 */
public final class Binarizer extends com.google.zxing.Binarizer {
	public float threshold = 1.0f;
	public float offset;
	public boolean inverted = true;

	public Binarizer(LuminanceSource source) {
		super(source);
	}

	@Override
	public BitArray getBlackRow(int y, BitArray row) throws NotFoundException {
		int width = getWidth();
		if (threshold >= 1.0f) {
			row = new HybridBinarizer(getLuminanceSource()).getBlackRow(y, row);
		} else {
			byte[] luminances = getLuminanceSource().getRow(y, null);
			// In row mode the cut comes from this row alone, so each row can get a different cut.
			int cut = cut(luminances, width);
			// A passed-in row is reused only when wide enough, and it is cleared first because the
			// loop below only sets bits.
			if (row == null || row.getSize() < width)
				row = new BitArray(width);
			else
				row.clear();
			for (int x = 0; x < width; x++)
				if ((luminances[x] & 0xff) < cut)
					row.set(x);
		}
		if (!inverted)
			for (int x = 0; x < width; x++)
				row.flip(x);
		return row;
	}

	@Override
	public BitMatrix getBlackMatrix() throws NotFoundException {
		int width = getWidth(), height = getHeight();
		BitMatrix matrix;
		if (threshold >= 1.0f) {
			matrix = new HybridBinarizer(getLuminanceSource()).getBlackMatrix();
		} else {
			byte[] luminances = getLuminanceSource().getMatrix();
			// Here the cut spans the whole matrix; e.g. min 40, max 200, threshold 0.5, offset 0.1
			// gives 40 + round(0.6 * 160) = 136, and pixels below 136 become black.
			int cut = cut(luminances, luminances.length);
			matrix = new BitMatrix(width, height);
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					if ((luminances[y * width + x] & 0xff) < cut)
						matrix.set(x, y);
		}
		if (!inverted)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					matrix.flip(x, y);
		return matrix;
	}

	public int cut(byte[] luminances, int length) {
		int min = 255, max = 0;
		for (int i = 0; i < length; i++) {
			int l = luminances[i] & 0xff;
			if (l < min)
				min = l;
			if (l > max)
				max = l;
		}
		// A uniform image (min == max) gives cut == min, so no pixel lies below it and everything
		// is white before any flip.
		return min + Math.round((threshold + offset) * (max - min));
	}

	@Override
	public com.google.zxing.Binarizer createBinarizer(LuminanceSource source) {
		Binarizer binarizer = new Binarizer(source);
		binarizer.threshold = threshold;
		binarizer.offset = offset;
		binarizer.inverted = inverted;
		return binarizer;
	}
}
