package common;

import com.google.zxing.LuminanceSource;

/**
 * Hands on the rows and matrix of the source it wraps.
 */
public final class WrappedSource extends LuminanceSource {
	public final LuminanceSource source;

	public WrappedSource(LuminanceSource source) {
		// Takes the wrapped source's size, so width and height match the rows and matrix it passes
		// on.
		super(source.getWidth(), source.getHeight());
		this.source = source;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return source.getMatrix();
	}
}
