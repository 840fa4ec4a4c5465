package metrics;

/** An immutable size of a part of the floating toolbar popup, in pixels. */
public final class PopupMetrics {
	public final int width;
	public final int height;

	/**
	 * Stored as given; with no setters, a size never changes.
	 */
	public PopupMetrics(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}
}
