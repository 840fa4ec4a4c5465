/*
 * Hosts one child ad view, centred at its measured size, inside a native-backed view. The
 * constructor registers the view for activity lifecycle callbacks and detachNative removes it. In
 * between, start, stop, rotate and destroy events go to native code with the nativeView handle.
 */
package com.app.mobile;

import android.view.Display;
import android.view.View;

class UIAdView extends UIView implements LifecycleCallbacks {
	public View adView;

	@Override
	public final void detachNative() {
		App.sActivity.removeLifecycleCallbacks(this);
		if(adView != null) {
			removeView(adView);
			adView = null;
		}
		super.detachNative();
	}

	public void setAdView(View view) {
		// Setting the same view again does nothing. A different view replaces the old child and is
		// laid out at once with the current size.
		if(adView != view) {
			if(adView != null) {
				removeView(adView);
				adView = null;
			}
			adView = view;
			if(view != null) {
				addView(view);
				layoutAdView(getWidth(), getHeight());
			}
		}
	}

	@Override
	protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		layoutAdView(width, height);
	}

	public UIAdView(long handle) {
		nativeView = handle;
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		App.sActivity.addLifecycleCallbacks(this);
	}

	public native static void NativeOnAppDestroy(long handle);
	public native static void NativeOnAppRotate(long handle);
	public native static void NativeOnAppStart(long handle);
	public native static void NativeOnAppStop(long handle);

	public static IView create(long handle) {
		return new UIAdView(handle);
	}

	private void layoutAdView(int parentWidth, int parentHeight) {
		if(adView == null) return;
		Display display = App.sActivity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// The ad may be as wide as the display and as tall as it likes. When it is larger than
		// this view, the offset clamps to 0 and it spills right or down.
		adView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
		width = adView.getMeasuredWidth();
		height = adView.getMeasuredHeight();
		// center the ad inside the view
		int left = Math.max(0, (parentWidth - width) / 2);
		int top = Math.max(0, (parentHeight - height) / 2);
		adView.layout(left, top, left + width, top + height);
	}

	@Override
	public final void onDestroy() {
		// Only the field is dropped. Removing the child is left to detachNative.
		UIAdView.NativeOnAppDestroy(nativeView);
		adView = null;
	}

	@Override
	public final void onPause() {
	}

	@Override
	public final void onResume() {
	}

	@Override
	public final void onRotate() {
		UIAdView.NativeOnAppRotate(nativeView);
	}

	@Override
	public final void onStart() {
		UIAdView.NativeOnAppStart(nativeView);
	}

	@Override
	public final void onStop() {
		UIAdView.NativeOnAppStop(nativeView);
	}
}
