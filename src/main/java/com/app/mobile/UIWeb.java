/*
 * A WebView driven by a native counterpart, addressed by the long handle nativeView. The native
 * side pushes enabled state, clipping, border, corner radius, colours, geometry and animations
 * through doSync. The view reports page loads, focus, script results and touches back through
 * static native methods. Drawing clips the page to the rectangle, or rounded rectangle, set in by
 * half the border width, then strokes the border on top. Touch handling follows one active pointer
 * through onInterceptTouchEvent, dispatchTouchEvent and onTouchEvent to decide when a drag becomes
 * a page scroll; from then on the native side gets one cancel instead of further moves.
 */
package com.app.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.e1c.mobile.anim.AnimationSet;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

class UIWeb extends WebView implements IView {

	/**
	 * setLayoutParams only ever installs this one object, so the view always fills its parent, and
	 * its real size and place come from applyLayout.
	 */
	public static final ViewGroup.LayoutParams fullSizeLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	// Shared buffer for reading files without extra allocations
	public static final char[] readBuffer = new char[10000];

	// Cleared once clipping to a rounded path turns out to be unsupported
	public static boolean cornerRadiusSupported = true;
	
	// These are used to modify drawing behavior
	public boolean clipEnabled = true;
	/**
	 * The border is drawn only when borderWidth is above zero and borderColor has nonzero alpha;
	 * backgroundColor mirrors what setBackgroundColor put on the background drawable.
	 */
	public int borderWidth, borderColor, backgroundColor;
	/**
	 * Applied both to the draw clip and to the background GradientDrawable, so the page and its
	 * background share the same rounded corners.
	 */
	public float cornerRadius;
	/**
	 * One stroke paint shared by all instances, created lazily in setBorderColor; draw sets its
	 * width and colour before each use.
	 */
	public static Paint borderPaint = null;
	/**
	 * Reused by every draw call rather than allocated per frame.
	 */
	public static final RectF borderRect = new RectF();
		
	/**
	 * Distance in pixels a drag must exceed on one axis before it counts as a scroll.
	 */
	public final int touchSlop;

	/**
	 * Always true, so checks of it never take the disabled branch.
	 */
	public final boolean touchScrollEnabled = true;
	/**
	 * scrollStarted is set together with isScrolling and consumed by onTouchEvent to send a single
	 * cancel; touchHandled lets dispatchTouchEvent tell whether onTouchEvent was reached.
	 */
	public boolean isScrolling, scrollStarted, touchCancelled, touchHandled;
	/**
	 * Reference point for measuring a drag; checkScrollStart moves it along while the drag pushes
	 * against an edge already reached.
	 */
	public float lastTouchX, lastTouchY;
	
	/**
	 * isLoading is set by the load methods and cleared by notifyLoadComplete; inputEnabled, set
	 * only through doSync, gates dispatchTouchEvent and isEnabledRecursive.
	 */
	public boolean isLoading, loadedFromData, inputEnabled;
	/**
	 * Static buffers, shared by all instances, that carry pointer ids and coordinates to native
	 * code; they hold up to ten pointers.
	 */
	public static final int[] pointerIds = new int[10];
	public static final float[] pointerX = new float[10];
	public static final float[] pointerY = new float[10];
	/**
	 * Screen position taken at ACTION_DOWN, compared later in onTouchEvent to detect that the view
	 * moved during the gesture.
	 */
	public final int[] locationOnScreen = new int[2];
	/**
	 * left and top act as the scroll offset, right and bottom as the width and height, and
	 * positionX and positionY as the centre; for example, right 200 and positionX 150 give
	 * translationX 50, so the view spans 50 to 250.
	 */
	public float left, top, right, bottom, positionX, positionY;
	public int activePointerId = MotionEvent.INVALID_POINTER_ID;
	/**
	 * Zero once detachNative has run; focus, touch and script-result callbacks check it before
	 * calling native code.
	 */
	public long nativeView;
	/**
	 * Holds the animation cancelled on detach so that onAttachedToWindow can put it back.
	 */
	public Animation pendingAnimation;

	private static native void NativeOnLoadComplete(long nativeView, String url);
	private static native void NativeOnLoadStarting(long nativeView, String url);
	private static native void NativeOnJSResult(long nativeView, String url);
	private static native void NativeOnFocusChanged(long nativeView, boolean hasFocus);

	public static IView create(long nativeView) {
		return new UIWeb(nativeView);
	}

	public static void notifyLoadStarting(long nativeView, String url) {
		NativeOnLoadStarting(nativeView, url);
	}

	/**
	 * isLoading is cleared before native code is told, so native code that reads it during the
	 * call already sees the load as finished.
	 */
	public final void notifyLoadComplete(String url) {
		isLoading = false;
		NativeOnLoadComplete(nativeView, url);
	}

	public UIWeb(long nativeView) {
		super(App.sActivity);

		this.nativeView = nativeView;
		this.setPadding(0, 0, 0, 0);
		// Several methods cast getBackground() to GradientDrawable to set colour and corner
		// radius, which depends on this drawable staying installed.
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(Color.TRANSPARENT);
		this.setBackgroundDrawable(gd);

		this.setEnabled(true);
		this.setClipChildren(false);
		this.setClipToPadding(false);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setVisibility(VISIBLE);
		this.setOverScrollMode(OVER_SCROLL_ALWAYS);

		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		// A scale of 0 leaves the initial zoom to the WebView's own default.
		this.setInitialScale(0);

		this.setWebViewClient(new UIWebViewClient(this));
		this.setWebChromeClient(new UIWebChromeClient(this));

		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();		
	}

	@Override
	public final void draw(Canvas canvas) {
		// Stays 0 unless a border will be drawn; only then is the canvas saved, so the clip can be
		// removed again before the border is stroked.
		int savedCount = 0;
		int x = getScrollX();
		int y = getScrollY();
		
		// The clip is inset by half the border width and shifted by the scroll offset, because the
		// canvas is in scrolled content coordinates; for example, width 100, border 4 and scrollX
		// 0 clip x to 2 through 98.
		if (clipEnabled) {
			float halfBorderWidth = borderWidth / 2f;
			if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
				savedCount = canvas.save();
			}
			if (cornerRadius > 0f) {
				try {
					canvas.clipPath(Utils.createRoundRectPath(halfBorderWidth + x, halfBorderWidth + y,
							getWidth() - halfBorderWidth + x, getHeight() - halfBorderWidth + y,
							cornerRadius));
				} catch (UnsupportedOperationException e) {
					// Clipping to a path is not supported, fall back to
					// a plain rectangle and stop using rounded corners
					if (cornerRadiusSupported && cornerRadius != 0) {
						// The radius is dropped both here and on the background, so the background
						// no longer shows rounded corners outside a square clip.
						cornerRadius = 0;
						((GradientDrawable) getBackground()).setCornerRadius(0);
					}
					cornerRadiusSupported = false;
					canvas.clipRect(halfBorderWidth + x, halfBorderWidth + y, getWidth() - halfBorderWidth + x, 
									getHeight() - halfBorderWidth + y);
				}
			} else {
				canvas.clipRect(halfBorderWidth + x, halfBorderWidth + y, getWidth() - halfBorderWidth + x, 
								getHeight() - halfBorderWidth + y);
			}
		}
		// The page and its background are painted under the clip set above.
		super.draw(canvas);
		if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
			if (clipEnabled) {
				// savedCount was set under this same border condition, so the restore removes
				// exactly the clip set in this call.
				canvas.restoreToCount(savedCount);
			}

			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			
			float halfBorderWidth = borderWidth / 2f;
			// The stroke is centred on this rectangle, so with border 4 and width 100 the
			// rectangle runs from 2 to 98 and the stroke covers 0 to 100, flush with the view
			// edges.
			borderRect.set(x + halfBorderWidth, y + halfBorderWidth, getWidth() + x - halfBorderWidth, getHeight() + y - halfBorderWidth);
			if (cornerRadius > 0) {
				canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
			} else {
				canvas.drawRect(borderRect, borderPaint);
			}
		}
	}

	@Override
	public final void applyLayout() {
		// The view is laid out at the parent's origin with size right by bottom, and translation
		// then moves its centre to positionX, positionY.
		this.layout(0, 0, Math.round(right), Math.round(bottom));
		this.setTranslationX(positionX - right / 2.f);
		this.setTranslationY(positionY - bottom / 2.f);
	}

	@Override
	public final void onDetachedFromWindow() {
		// A running animation is remembered and cancelled before detaching, and reinstalled by
		// onAttachedToWindow.
		pendingAnimation = getAnimation();
		if (pendingAnimation != null) {
			pendingAnimation.cancel();
		}

		super.onDetachedFromWindow();
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (pendingAnimation != null) {
			this.setAnimation(pendingAnimation);
		}
	}

	@Override
	public final int getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public final int getBorderColor() {
		return borderColor;
	}

	@Override
	public final void detachNative() {
		// The handle is zeroed before removal, so callbacks fired while the view leaves its parent
		// skip native code.
		this.nativeView = 0;
		removeFromParent();
	}

	@Override
	public final void onFocusChanged(boolean focused, int direction, Rect prev) {
		super.onFocusChanged(focused, direction, prev);
		if (nativeView != 0)
			NativeOnFocusChanged(nativeView, focused);		
	}
	
	public void setBarMode(boolean barMode) {
		
	}
	
	public void setSupportZoom(boolean supportZoom) {
		getSettings().setSupportZoom(supportZoom);
	}
	
	
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a scroll is under way, MOVE events go straight to the WebView; the UP that ends a
		// scroll is intercepted by the final return, so children do not see it as a click.
		boolean wasScrolling = isScrolling;
		if (isScrolling && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return super.onInterceptTouchEvent(ev);
		}

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = ev.getX();
			lastTouchY = ev.getY();
			activePointerId = ev.getPointerId(0);
			ev.getEventTime();
			isScrolling = false;
			touchCancelled = false;
			getLocationOnScreen(locationOnScreen);
			break;
		case MotionEvent.ACTION_MOVE:
			checkScrollStart(ev);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			updateActivePointer(ev);
			break;
		case MotionEvent.ACTION_UP:
			checkScrollStart(ev);
			break;
		case MotionEvent.ACTION_CANCEL:
			isScrolling = false;
			// A cancelled gesture forgets its pointer, so checkScrollStart does nothing until the
			// next ACTION_DOWN.
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			break;
		}
		return super.onInterceptTouchEvent(ev)
				|| (wasScrolling && ev.getActionMasked() == MotionEvent.ACTION_UP);
	}

	/**
	 * Each axis that can scroll measures the drag from the last reference point. A drag toward an
	 * edge already reached only moves the reference point along. Otherwise a drag past touchSlop
	 * starts a scroll. For example, at yOffset 0 a downward drag of 30 is rebased, while at
	 * yOffset 100 with touchSlop 8 it starts a scroll.
	 */
	public final void checkScrollStart(MotionEvent ev) {
		if (!touchScrollEnabled)
			return;
		if (activePointerId != MotionEvent.INVALID_POINTER_ID && !isScrolling) {
			int activePointerIndex = ev.findPointerIndex(activePointerId);
			float x = ev.getX(activePointerIndex);
			float y = ev.getY(activePointerIndex);

			// Range minus extent is the largest scroll offset; zero or less means the page cannot
			// scroll on that axis.
			int scrollXRange = computeHorizontalScrollRange()
					- computeHorizontalScrollExtent();
			int scrollYRange = computeVerticalScrollRange()
					- computeVerticalScrollExtent();

			if (scrollYRange > 0) {
				int yOffset = computeVerticalScrollOffset();
				int yDiff = (int) (y - lastTouchY);
				if (yDiff != 0) {
					if (!((yDiff > 0 && yOffset > 0) || (yDiff < 0 && yOffset < scrollYRange - 1))) {
						lastTouchY = y;					
					} else if (Math.abs(yDiff) > touchSlop) {
						isScrolling = true;
						scrollStarted = true;
					}
						
				}
			}
			if (scrollXRange > 0) {
				int xOffset = computeHorizontalScrollOffset();
				int xDiff = (int) (x - lastTouchX);
				if (xDiff != 0) {
					if (!((xDiff > 0 && xOffset > 0) || (xDiff < 0 && xOffset < scrollXRange - 1))) {
						lastTouchX = x;
					} else if (Math.abs(xDiff) > touchSlop) {
						isScrolling = true;
						scrollStarted = true;
					}
				}
			}
		}
		
		// Stops parents from intercepting, so the rest of the gesture stays with this view while
		// it scrolls.
		if (isScrolling) {
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	public final void updateActivePointer(MotionEvent e) {
		// Index of the pointer going up; if it was the active one, tracking switches to index 1 or
		// 0 and rebases on that pointer so the drag distance does not jump.
		int pointerIdx = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		if (e.getPointerId(pointerIdx) == activePointerId) {
			pointerIdx = pointerIdx == 0 ? 1 : 0;
			lastTouchX = e.getX(pointerIdx);
			lastTouchY = e.getY(pointerIdx);
			activePointerId = e.getPointerId(pointerIdx);
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		int action = event.getActionMasked();
		int pointer = event.getActionIndex();

		// Raw minus local coordinates gives the view's screen origin for this event, less the
		// status bar height; for example, rawY 500, y 100 and a 24-pixel status bar give offsetTop
		// 376, so pointerY becomes 476.
		float offsetLeft = event.getRawX() - event.getX();
		float offsetTop = event.getRawY() - event.getY() - Utils
				.getStatusBarHeight();

		// Tells dispatchTouchEvent that the event reached this method.
		touchHandled = true;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			activePointerId = event.getPointerId(0);
			event.getEventTime();
			touchCancelled = false;
			getLocationOnScreen(locationOnScreen);
			break;
		case MotionEvent.ACTION_MOVE:
			checkScrollStart(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			updateActivePointer(event);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(isScrolling) {
				isScrolling = false;
				activePointerId = MotionEvent.INVALID_POINTER_ID;
			}
			break;
		}

		// Events reach native code while no scroll is under way, plus the one event on which
		// scrollStarted is set.
		if (nativeView != 0 && (!isScrolling || !touchScrollEnabled || scrollStarted)) {
			for (int i = 0; i < pointerCount; i++) {
				pointerIds[i] = event.getPointerId(i);
				pointerX[i] = event.getX(i) + offsetLeft;
				pointerY[i] = event.getY(i) + offsetTop;
			}

			// The event that starts a scroll is turned into CANCEL, so native code drops the
			// gesture it was tracking; clearing the flag makes this happen once.
			if(scrollStarted) {
				scrollStarted = false;
				action = MotionEvent.ACTION_CANCEL;
			}
			// pointer is the action index, so pointerIds[pointer] is the id of the pointer this
			// event changed.
			UIView.NativeOnTouchEvent(nativeView, action, 
									  event.getEventTime(),
									  pointerIds[pointer],
									  pointerCount, pointerIds,
									  pointerX, pointerY,
									  true);
		}

		if (!touchCancelled) {
			// Force cancel if the view moved on screen during the gesture
			int[] current = new int[2];
			getLocationOnScreen(current);
			try {
				if (locationOnScreen[0] == current[0]
						&& locationOnScreen[1] == current[1]) {
					return super.onTouchEvent(event);
				}
				// After this, touchCancelled keeps the rest of the gesture out of this block, so
				// the WebView receives no further events until the next ACTION_DOWN resets it.
				isScrolling = false;
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				touchCancelled = true;
				MotionEvent canceled = MotionEvent.obtain(
						0L,
						0L,
						MotionEvent.ACTION_CANCEL, 0, 0, 0);
				// The WebView sees a synthetic cancel and drops its own gesture; recycle hands the
				// event back to the pool.
				super.onTouchEvent(canceled);
				canceled.recycle();
			} catch (Throwable ignore) {
			}
		}

		// Reached when the gesture was already cancelled or has just been cancelled.
		return false;

	}

	@Override
	public final void getBounds(RectF bounds) {
		bounds.left = left;
		bounds.top = top;
		bounds.right = right;
		bounds.bottom = bottom;
	}

	@Override
	public final long getNativeView() {
		return this.nativeView;
	}

	@Override
	public final void getPivot(PointF pivot) {
		// The pivot is reported as the centre position, the same point getPosition returns.
		pivot.x = positionX;
		pivot.y = positionY;
	}

	@Override
	public final void getPosition(PointF position) {
		position.x = positionX;
		position.y = positionY;
	}

	@Override
	public final void removeFromParent() {
		ViewParent parent = getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(this);
		}
	}

	@Override
	public final void setBackgroundColor(int color) {
		((GradientDrawable) getBackground()).setColor(this.backgroundColor = color);
	}

	@Override
	public final void setBorderColor(int color) {
		if (borderColor != color) {
			// One paint is created the first time any instance gets a new border colour, and it is
			// shared by all instances afterward.
			if (borderPaint == null) {
				borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				borderPaint.setStyle(Paint.Style.STROKE);
			}
			borderColor = color;
			invalidate();
		}
	}

	@Override
	public final void setBounds(float left, float top, float right, float bottom) {
		// Only a change of size triggers a relayout; left and top always become the scroll offset.
		if (this.right != right || this.bottom != bottom) {
			this.right = right;
			this.bottom = bottom;
			setLayoutParams(fullSizeLayoutParams);
			requestLayout();
		}

		this.left = left;
		scrollTo(Math.round(left), Math.round(this.top = top));
	}

	@Override
	public final void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		// The argument is ignored: only fullSizeLayoutParams is ever installed, and it is set only
		// when it is not already in place.
		if (getLayoutParams() != fullSizeLayoutParams) {
			super.setLayoutParams(fullSizeLayoutParams);
		}
	}

	@Override
	public final void setPosition(float x, float y) {
		if (positionX != x || positionY != y) {
			positionX = x;
			positionY = y;
			setLayoutParams(fullSizeLayoutParams);
			requestLayout();
		}
	}

	@Override
	public final void setVisible(boolean visible) {
		setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	@Override
	public final boolean isEnabledRecursive() {
		// Alpha below 0.1 counts as disabled; otherwise the answer comes from the parent, and a
		// parent that is not an IView gives false.
		if (!inputEnabled || getVisibility() != VISIBLE
				|| getAlpha() < .1f) {
			return false;
		}
		ViewParent parent = getParent();
		if (parent instanceof IView) {
			return ((IView) parent).isEnabledRecursive();
		}
		return false;
	}

	@Override
	public final void traceViews(int offset) {
		for (int i = 0; i < offset; i++) {
		}
		toString();
		boolean allwinner = Utils.isAllwinner;
	}

	@Override
	public final void doSyncChildren(IView[] children) {

	}

	public static String getMimeTypeFromExtension(String extension) {
		String ret = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// A null or empty result falls back to text/html, so unknown extensions load as HTML.
		if (ret == null || ret.length() == 0) {
			return "text/html";
		} else {
			return ret;
		}
	}

	public void loadData(String data, String extension) {
		isLoading = true;
		loadedFromData = false;
		super.setVerticalScrollBarEnabled(false);
		super.setHorizontalScrollBarEnabled(false);

		// No base URL is passed; content is taken as UTF-8.
		super.loadDataWithBaseURL(null, data, getMimeTypeFromExtension(extension), "utf-8", null);
		super.setVerticalScrollBarEnabled(true);
		super.setHorizontalScrollBarEnabled(true);
	}

	public void loadHTMLString(String data) {
		isLoading = true;
		loadedFromData = false;
		super.setVerticalScrollBarEnabled(false);
		super.setHorizontalScrollBarEnabled(false);
		super.loadDataWithBaseURL(null, data, "text/html", null, null);
		super.setVerticalScrollBarEnabled(true);
		super.setHorizontalScrollBarEnabled(true);
	}

	/**
	 * Reads the whole file into memory and hands it to loadData. Any exception, including one from
	 * loadData, closes the reader and returns false.
	 */
	public boolean loadFile(String filePath, String extension) {
		StringBuilder buf = new StringBuilder();
		FileReader in = null;
		try {
			in = new FileReader(filePath);
			while (true) {
				int read = in.read(readBuffer);
				if (read == -1) {
					break;
				}
				buf.append(readBuffer, 0, read);
			}
			in.close();
			loadData(buf.toString(), extension);
			return true;
		} catch (Exception e) {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
			return false;
		}
	}

	public boolean resetFocus() {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active for this view, and the
		// method returns true only if focus was also cleared.
		if (imm != null && imm.isActive(this)) {
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			if (this.hasFocus()) {
				App.clearViewFocus(this);
				return true;
			}
		}
		return false;
	}

	@Override
	public void loadUrl(String url) {
		toString();
		boolean allwinner = Utils.isAllwinner;

		isLoading = true;
		loadedFromData = false;
		super.loadUrl(url);
	}

	@Override
	public final boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// The back-key release also hides the keyboard, but the super result is returned
		// unchanged, so the key is still handled as usual.
		boolean ret = super.onKeyPreIme(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			resetFocus();
		}
		return ret;
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		// Returning false here leaves the event unconsumed, so it passes to whatever lies behind
		// the view.
		if (!inputEnabled || getVisibility() != VISIBLE) {
			return false;
		}
		// A copy is taken before dispatch so that, if the event never reaches onTouchEvent during
		// a scroll, an UP or MOVE can still be fed to it.
		MotionEvent copy = MotionEvent.obtain(event);
		int action = event.getActionMasked();
		touchHandled = false;
		boolean ret = super.dispatchTouchEvent(event);
		if (!touchHandled && isScrolling && touchScrollEnabled) {
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_MOVE) {
				ret = onTouchEvent(copy);
			}
		}
		copy.recycle();
		return ret;
	}

	@Override
	public final void doSync(boolean inputEnabledChanged, boolean inputEnabled, boolean enabledChanged,
			boolean enabled, boolean borderChanged, int borderColor, int borderWidth,
			boolean cornerRadiusChanged, float cornerRadius, boolean backgroundColorChanged, int backgroundColor,
			boolean boundsChanged, float boundsLeft, float boundsTop, float boundsRight, float boundsBottom,
			boolean positionChanged, float positionX, float positionY, boolean rotationChanged, float rotation,
			boolean scaleChanged, float scaleX, float scaleY, boolean alphaChanged, float alpha,
			boolean shadowChanged, boolean shadowEnabled, float shadowOffsetX, float shadowOffsetY, float shadowRadius,
			float shadowOpacity, boolean contentChanged, Object content, int[] frameIndices,
			boolean tinted, int tintColor, int paddingLeft, int paddingTop, int paddingRight,
			int paddingBottom, boolean ninePatch, int stretchLeft, int stretchTop, int stretchRight,
			int stretchBottom, boolean kindChanged, int kind, boolean clipChanged, boolean clip,
			boolean invalidateRequested, float reservedValue, int reservedFlags, boolean clipChildrenChanged,
			boolean clipChildren) {
		// Only fields whose changed flag is set are applied; border colour, background, bounds,
		// position, rotation, scale and alpha go through AnimationSet, while border width is
		// stored directly.
		if (inputEnabledChanged) {
			this.inputEnabled = inputEnabled;
		}
		if (enabledChanged) {
			setEnabled(enabled);
		}
		if (clipChanged) {
			this.clipEnabled = clip;
			invalidate();
		}
		if (borderChanged) {
			this.borderWidth = borderWidth;
			AnimationSet.setBorderColor(this, borderColor);
		}
		// Skipped once rounded clipping has proven unsupported, which keeps the radius at zero for
		// every instance.
		if (cornerRadiusChanged && cornerRadiusSupported && this.cornerRadius != cornerRadius) {
			this.cornerRadius = cornerRadius;
			((GradientDrawable) getBackground()).setCornerRadius(cornerRadius);
		}
		if (backgroundColorChanged) {
			AnimationSet.setBackgroundColor(this, backgroundColor);
		}
		if (boundsChanged) {
			AnimationSet.setBounds(this, boundsLeft, boundsTop, boundsRight, boundsBottom);
		}
		if (positionChanged) {
			AnimationSet.setPosition(this, positionX, positionY);
		}
		if (rotationChanged) {
			AnimationSet.setRotation(this, rotation);
		}
		if (scaleChanged) {
			AnimationSet.setScale(this, scaleX, scaleY);
		}
		if (alphaChanged) {
			AnimationSet.setAlpha(this, alpha);
		}

		// Start a pending animation, or drop one that has nothing left to animate
		Animation animation = getAnimation();
		if (animation != null) {
			if (!animation.hasStarted()) {
				startAnimation(animation);
			} else if ((((AnimationSet) animation).flags & 0xff) == 0) {
				clearAnimation();
			}
		}
	}
	
	public void setUserAgent(String userAgent) {
		toString();
		boolean allwinner = Utils.isAllwinner;

		getSettings().setUserAgentString(userAgent);
	}

	public String getUserAgent() {
		return getSettings().getUserAgentString();
	}

	public void setStorageEnabled(boolean enabled) {
		toString();
		boolean allwinner = Utils.isAllwinner;

		WebSettings webSettings = getSettings();
		webSettings.setDomStorageEnabled(enabled);
		// setAppCacheEnabled is looked up by reflection, since WebSettings may lack it; any
		// failure there is ignored.
		try {
			Method enableDBMethod = WebSettings.class.getMethod(
					"setAppCacheEnabled", new Class<?>[] { Boolean.TYPE });
			enableDBMethod.invoke(getSettings(),
					new Object[] { Boolean.TRUE });
		} catch (Throwable ignore) {
		}
	}

	public void runJSScript(String script, boolean returnResult) {

		try {

			// A callback is passed only when a result is wanted, and its value reaches native code
			// only while the view is still attached.
			ValueCallback<String> callback = returnResult ? (value) -> {
				if (nativeView != 0)
					NativeOnJSResult(nativeView, value);	
			} : null;
			
			evaluateJavascript(script, callback);
		} catch (Throwable t) {			
			t.printStackTrace();
			// A script that fails to run is reported to native code as the result "false".
			NativeOnJSResult(nativeView, "false");
		}
	}

}
