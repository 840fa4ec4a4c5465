package com.app.mobile;

/**
 * The connection that reports a remote screen opening (with its size) and closing.
 */
public interface ViewHost {
	/**
	 * Called when a remote screen opens; frameHolder carries its size.
	 */
	void registerSurface(FrameHolder frameHolder);

	/**
	 * Called when that remote screen closes.
	 */
	void unregisterSurface();
}
