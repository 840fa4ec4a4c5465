package com.app.mobile;

/**
 * A shared screen: which one (index), its size in pixels and its density.
 */
public final class ScreenFrameInfo {
	/**
	 * Shorts, as sent on the channel, so sizes above 32767 do not fit.
	 */
	public short index, width, height, dpi;
}
