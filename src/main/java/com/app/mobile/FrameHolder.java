package com.app.mobile;

import android.graphics.Bitmap;

/**
 * The viewing side's picture of a remote screen and the view that shows it.
 */
public final class FrameHolder {
	public ScreenFrameInfo frameInfo;
	public RtcViewListener surface;
	public Bitmap bitmap;
}
