/*
 * Links this view to the frame holder of a track id, so the holder's frames target it. When a
 * bitmap is already held, it is handed over through a DispatchTask on the UI thread, with code 8.
 */
package com.app.mobile;

import android.graphics.Bitmap;

import app.dispatch.DispatchTask;

public class UIRTCScreenRendererView extends UIView implements RtcViewListener {
	public static final int DEFAULT_MODE = 0;

	public void setScreenTrack(long trackId) {
		WebRtcRegistry registry = WebRtcRegistry.getInstance();
		FrameHolder holder = registry.frameHolders.get((int)trackId);
		holder.surface = this;
		Bitmap bitmap = holder.bitmap;
		if(bitmap != null) {
			App.sActivity.runOnUiThread(new DispatchTask(this, bitmap, 8));
		}
	}

	public UIRTCScreenRendererView(long nativeHandle) {
		super(App.sActivity.getApplicationContext());
		nativeView = nativeHandle;
		setWillNotDraw(false);
	}

	public static IView create(long nativeHandle) {
		return new UIRTCScreenRendererView(nativeHandle);
	}
}
