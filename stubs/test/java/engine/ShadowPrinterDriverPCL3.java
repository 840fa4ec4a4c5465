package engine;

import com.app.mobile.PrinterDriverPCL3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

/**
 * Engine stand-in for the PCL raster encoder: per pixel row three planes (red, green, blue bit set when the channel
 * is on; transparent is white), each compressed with PCL mode 2 (TIFF PackBits).
 */
@Implements(PrinterDriverPCL3.class)
public class ShadowPrinterDriverPCL3 {
	@Implementation
	protected static byte[][] coloredTIFFEncoding(int[] pixels, int height, int width) {
		int rowBytes = (width + 7) / 8;
		byte[][] rows = new byte[height * 3][];
		for (int y = 0; y < height; y++) {
			for (int plane = 0; plane < 3; plane++) {
				byte[] bits = new byte[rowBytes];
				for (int x = 0; x < width; x++) {
					int argb = pixels[y * width + x];
					int c = (argb >> (16 - plane * 8)) & 255;
					if ((argb >>> 24) < 128 || c >= 128)
						bits[x / 8] |= (byte) (0x80 >> (x % 8));
				}
				rows[y * 3 + plane] = packBits(bits);
			}
		}
		return rows;
	}

	static byte[] packBits(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < in.length) {
			int run = 1;
			while (i + run < in.length && run < 128 && in[i + run] == in[i])
				run++;
			if (run > 1) {
				out.write(1 - run);
				out.write(in[i]);
				i += run;
			} else {
				int start = i;
				while (i < in.length && i - start < 128 && (i + 1 >= in.length || in[i + 1] != in[i]))
					i++;
				if (i == start)
					i++;
				out.write(i - start - 1);
				out.write(in, start, i - start);
			}
		}
		return out.toByteArray();
	}
}
