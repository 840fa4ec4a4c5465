/*
 * Mirrors a native view as an Android ViewGroup whose state native code pushes through doSync,
 * which stores bounds, position, border, background, clip, shadow and content image and hands
 * animatable values to AnimationSet. Layout ignores child measurement: applyLayout places each
 * view at its bounds size, translates it so posX/posY is its centre and scrolls by the bounds
 * origin, and onLayout calls it for IView children. draw clips to the border midline and strokes
 * the border after the content, and touches become screen-space pointer arrays sent with the
 * native handle. The view of kind 4096 reports visible-area changes and routes action modes to the
 * activity.
 */
package com.app.mobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.e1c.mobile.anim.AnimationSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UIView extends BaseViewGroup implements IView, MenuItem.OnMenuItemClickListener {

    public static native void NativeOnAnimationEnd(long nativeView, boolean repeat);
    /**
     * Receives one touch event as the masked action, the event time, the id of the acting pointer
     * and parallel arrays of pointer ids and screen coordinates, of which only the first nPointers
     * entries are meaningful.
     */
    public static native void NativeOnTouchEvent(
        long nativeView, int kind, long time, int pointerId, int nPointers, int[] pointerIds, float[] x, float[] y, boolean lastEvent
    );
    private static native void NativeActionItemClicked(long nativeView, int id);

    /**
     * Shared by all instances and reused by draw for the border outline, so a frame allocates no
     * rectangle.
     */
    public static final RectF tmpRect = new RectF();
    /**
     * Cleared for every view once clipPath throws UnsupportedOperationException in draw; from then
     * on setCornerRadius ignores every value.
     */
    public static boolean cornerRadiusSupported = true;
    /**
     * Created by the first setBorderColor call that changes a colour, and shared by all views for
     * stroking borders.
     */
    public static Paint borderPaint = null;

    public int backgroundColor;
    /**
     * Border width in pixels: the content image is inset by it on each side, and the border stroke
     * is centred on a rectangle inset by half of it.
     */
    public int borderWidth, borderColor;
    public float cornerRadius;
    /**
     * Set by doSync and passed to the content image drawer; 4096 marks the top-level view that
     * reports its visible area and sends action modes to the activity.
     */
    public int kind = 0;

    /**
     * Right and bottom give the laid-out width and height; left and top give the scroll offset of
     * the content.
     */
    public float boundsLeft, boundsRight, boundsBottom, boundsTop;
    /**
     * Centre of the view in parent coordinates, turned into a translation by applyLayout.
     */
    public float posX, posY;

    public long nativeView;
    public ActionMode contextActionMode;
    /**
     * Holds the cancelled animation while the view is detached, so onAttachedToWindow can set it
     * again.
     */
    public Animation pendingAnimation;
    public BitmapDrawer contentImage;
    public PorterDuffColorFilter tintFilter;
    public boolean interactive, clipEnabled;
    /**
     * Save count taken in draw before clipping and restored before the border is stroked, so the
     * stroke is not cut by that clip.
     */
    public int saveCount;

    /**
     * One wrap-content params object shared by every child that doSyncChildren attaches; child
     * placement comes from applyLayout, not from these params.
     */
    public static final FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
    );
    /**
     * Reused by every touch event so none allocates; they hold up to 10 pointers.
     */
    public static final int[] pointerIds = new int[10];
    public static final float[] pointerXs = new float[10];
    public static final float[] pointerYs = new float[10];

    /**
     * When true, the next layout of a kind 4096 view reports the visible area even if its size is
     * unchanged, and that layout clears the flag.
     */
    public static boolean needsVisibleAreaUpdate;

    public static IView create(long nativeView) {
        UIView view = new UIView();
        view.nativeView = nativeView;
        return view;
    }

    //----------------------------------------------------------------------------------------------
    // Ctor
    //----------------------------------------------------------------------------------------------

    public UIView() {
        // Views are created against the current activity, so App.sActivity must be set before any
        // native view is created.
        super(App.sActivity);
        // A ViewGroup skips onDraw unless this is cleared, and onDraw paints the content image.
        setWillNotDraw(false);

        setWillNotCacheDrawing(true);

        // Do not use the view drawing cache for animations
        setAnimationCacheEnabled(false);
        // Children are positioned by translation and may reach beyond this view, so they are not
        // clipped unless doSync turns clipping back on.
        setClipChildren(false);
        setVisibility(VISIBLE);
    }

    /**
     * This constructor skips the drawing setup of the no-argument one.
     */
    public UIView(Context context) {
        super(context);
    }

    //----------------------------------------------------------------------------------------------
    // External methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void setVisible(boolean visible) {
        // Hidden views use INVISIBLE, not GONE, so onLayout still lays them out.
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    public long getNativeView() { return nativeView; }

    @Override
    public void traceViews(int level) {
        // No trace output is produced; only the child views are visited
        for(int i = 0; i < level; ++i) {}
        toString();
        Long.toHexString(nativeView);
        getVisibility();
        getLeft();
        getTop();
        getRight();
        getBottom();
        boolean allwinner = Utils.isAllwinner;
        for(int i = 0, n = getChildCount(); i < n; ++i) if(getChildAt(i) instanceof IView) ((IView) getChildAt(i)).traceViews(level + 1);
    }

    //----------------------------------------------------------------------------------------------
    // IView
    //----------------------------------------------------------------------------------------------

    @Override
    public void onDraw(Canvas canvas) {
        // Copied to a local so the null check and the draw use the same reference. Example: a
        // 100x50 view with borderWidth 2 draws the image into 96x46. Without an image nothing is
        // painted here; the background comes from the GradientDrawable.
        BitmapDrawer contentImage = this.contentImage;
        if(contentImage != null) {
            contentImage.draw(canvas, getWidth() - borderWidth * 2, getHeight() - borderWidth * 2, kind, tintFilter, borderWidth);
        }
    }

    @Override
    public void detachNative() {
        // The handle is zeroed before the view leaves its parent, so a touch arriving afterwards
        // returns false in onTouchEvent instead of calling native code; children are dropped
        // without a layout pass.
        Animation animation = getAnimation();
        if(animation != null) {
            animation.cancel();
            setAnimation(null);
        }
        nativeView = 0;
        removeAllViewsInLayout();
        removeFromParent();
    }

    @Override
    public void removeFromParent() {
        // Does nothing without a parent. An open context action mode is finished first, and
        // clearDisappearingChildren drops any removal animation, so the view vanishes at once.
        ViewParent parent = getParent();
        if(parent != null) {
            ActionMode actionMode = contextActionMode;
            if(actionMode != null) actionMode.finish();
            ViewGroup vg = ((ViewGroup) parent);
            vg.removeView(this);
            vg.clearDisappearingChildren();
        }
    }

    @Override
    public int getBorderColor() { return borderColor; }
    @Override
    public int getBackgroundColor() { return backgroundColor; }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Touches reach this view and its children only when it is interactive, visible and at
        // least 10% opaque; otherwise returning false lets views below handle the event.
        return interactive && getVisibility() == VISIBLE && getAlpha() >= 0.1f && super.dispatchTouchEvent(event);
    }

    @Override
    public final boolean isEnabledRecursive() {
        // Walks up the IView ancestors: the chain counts as enabled only if every view passes the
        // interactive, visibility and alpha test and the topmost IView, whose parent is not an
        // IView, has kind 4096. A detached view returns false.
        if(!interactive || getVisibility() != VISIBLE || getAlpha() < 0.1f) return false;
        ViewParent parent = getParent();
        if(parent == null) return false;
        return (parent instanceof IView) ? ((IView) parent).isEnabledRecursive() : kind == 4096;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // IView children place themselves from their own bounds and position; other children keep
        // their current position and size, and GONE children are skipped.
        for(int i = 0, n = getChildCount(); i < n; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if(child instanceof IView) ((IView) child).applyLayout();
                else {
                    int l = child.getLeft(), t = child.getTop();
                    child.layout(l, t, l + child.getWidth(), t + child.getHeight());
                }
            }
        }
        // Only the top-level view reports its visible area, and only when its frame changed or an
        // update was requested.
        if(kind == 4096 && (changed || needsVisibleAreaUpdate)) {
            needsVisibleAreaUpdate = false;
            int width = right - left, height = bottom - top;
            int rootBottomPadding = 0;
            View decorView = App.sActivity.getWindow().getDecorView();
            // Sums the bottom padding of the content view and of each ancestor up to, but not
            // including, the decor view, so android.R.id.content must exist under the decor view.
            // Example: content padding 0 and a parent with padding 48 give rootBottomPadding 48,
            // and height grows by 48.
            View activeView = findContentView(decorView);
            do {
                rootBottomPadding += activeView.getPaddingBottom();
                activeView = (View)activeView.getParent();
            } while (decorView != activeView);
            height += rootBottomPadding;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                View focused = findFocus();
                if (focused instanceof UIEdit) {
                    /* A simple check for a hidden navigation bar on a screen side (left/right or bottom/top).
                        The typical size of a navigation bar is compared with a difference between
                        the current view width and height and the stored width and height
                    */
                    int orientation = Utils.getScreenOrientation(), typicalNavigationBarWidth, typicalNavigationBarHeight;
                    boolean portrait = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    typicalNavigationBarWidth = !portrait ? Utils.getNavigationBarWidth() : 0;
                    typicalNavigationBarHeight = portrait ? Utils.getNavigationBarHeight() : Utils.getNavigationBarHeightLandscape();
                    // Example: portrait, bar height 48, stored boundsBottom 1000 and new height
                    // 960 give a difference of 40, which is at most 48, so the height stays 1000.
                    if (Math.abs(height - (int) boundsBottom) <= typicalNavigationBarHeight) {
                        height = (int) boundsBottom;
                    }
                    // Width snaps back only when the change equals the bar width exactly; in
                    // portrait that width is 0, so only an unchanged width matches.
                    if (Math.abs(width - (int) boundsRight) == typicalNavigationBarWidth) {
                        width = (int) boundsRight;
                    }
                }
            }
            App.NativeOnDesktopVisibleAreaChanged(width, height, rootBottomPadding);
            // The reported size becomes the stored bounds, so the next comparison and onMeasure
            // use it.
            boundsRight = width;
            boundsBottom = height;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured only to collect their measured state. The view's own size is its
        // bounds rounded, for example 99.6 becomes 100, resolved against the parent's specs.
        int childState = 0;
        for(int i = 0, n = getChildCount(); i < n; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }
        int maxWidth = Math.round(boundsRight);
        int maxHeight = Math.round(boundsBottom);
        setMeasuredDimension(
        resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
        resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT)
        );
    }

    @Override
    public void setBackgroundColor(int color) {
        // An equal colour returns early; because backgroundColor starts at 0, a first call with 0
        // creates no drawable. The background is a GradientDrawable shared with setCornerRadius
        // and created transparent, and the cast requires that no other drawable type was set as
        // the background.
        if(backgroundColor != color) {
            GradientDrawable drawable = (GradientDrawable) getBackground();
            if(drawable == null) {
                drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(Color.TRANSPARENT);
                setBackgroundDrawable(drawable);
            }
            backgroundColor = color;
            drawable.setColor(color);
        }
    }

    @Override
    public void setBorderColor(int color) {
        // Only records the colour and requests a redraw, and draw strokes the border. Because
        // borderColor starts at 0, setting 0 first leaves borderPaint unallocated.
        if(borderColor != color) {
            if(borderPaint == null) {
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
            }
            borderColor = color;
            invalidate();
        }
    }

    public void setCornerRadius(float value) {
        // The radius shapes the background drawable, while draw reads cornerRadius separately for
        // the clip and the border.
        if(cornerRadiusSupported && cornerRadius != value) {
            cornerRadius = value;
            GradientDrawable drawable = (GradientDrawable) getBackground();
            if(drawable == null) {
                drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(Color.TRANSPARENT);
                setBackgroundDrawable(drawable);
            }
            drawable.setCornerRadius(value);
        }
    }

    @Override
    public void doSyncChildren(IView[] children) {
        // A null array leaves the children untouched. Otherwise index i ends up holding
        // children[i], which is added from elsewhere or moved if already here, and every child
        // past the array's length is removed.
        if(children == null) return;
        int i = 0;
        for(int n = children.length; i < n; ++i) {
            View child = (View) children[i];
            ViewParent parent = child.getParent();
            // addView at i shifts later children right, so the following iterations still compare
            // against the right index.
            if(parent != this) addView(child, i, childLayoutParams);
            else if(getChildAt(i) != child) {
                // Detach and attach move a child that is already here to index i without a full
                // removeView and addView.
                detachViewFromParent(child);
                attachViewToParent(child, i, childLayoutParams);
            }
        }
        // Removing a child shifts the next one into index i, so i stays until no extra child is left.
        for(; i < getChildCount();) {
            View child = getChildAt(i);
            // IView children leave through removeFromParent, so their open action mode is finished
            // as well.
            if(child instanceof IView) ((IView)child).removeFromParent();
            else removeView(child);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animation saved at detach is set on the view again.
        Animation animation = pendingAnimation;
        if(animation != null) {
            setAnimation(animation);
            pendingAnimation = null;
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // The animation is cancelled but kept in pendingAnimation, and an open action mode is
        // closed, before the base class detaches.
        Animation animation = getAnimation();
        pendingAnimation = animation;
        if(animation != null) {
            animation.cancel();
        }
        ActionMode actionMode = contextActionMode;
        if(actionMode != null) actionMode.finish();
        super.onDetachedFromWindow();
    }

    @Override
    public final void applyLayout() {
        // Example: bounds right 200 and bottom 100 with pos (150, 80) give layout 0,0 to 200,100
        // and translation (50, 30), so the centre lands on the position; content then scrolls by
        // boundsLeft and boundsTop.
        layout(0, 0, Math.round(boundsRight), Math.round(boundsBottom));
        setTranslationX(posX - boundsRight / 2);
        setTranslationY(posY - boundsBottom / 2);
        scrollTo(Math.round(boundsLeft), Math.round(boundsTop));
    }

    @Override
    public final void getPosition(PointF point) {
        point.x = posX;
        point.y = posY;
    }

    @Override
    public final void getPivot(PointF out) {
        // The pivot reported is the position, the same values getPosition returns.
        out.x = posX;
        out.y = posY;
    }

    @Override
    public final void getBounds(RectF out) {
        out.left = boundsLeft;
        out.top = boundsTop;
        out.right = boundsRight;
        out.bottom = boundsBottom;
    }

    @Override
    public final void setPosition(float posX, float posY) {
        // Only a change requests layout, since applyLayout is what turns the position into a
        // translation.
        if(this.posX != posX || this.posY != posY) {
            this.posX = posX;
            this.posY = posY;
            requestLayout();
        }
    }

    public void setContentImage(Bitmap image) {
        // The drawer is created once per view and kept; each call sets its bitmap and redraws.
        if(contentImage == null) contentImage = new BitmapDrawer();
        contentImage.setBitmap(image);
        invalidate();
    }

    @Override
    public void setBounds(float left, float top, float right, float bottom) {
        // Size and origin are compared separately, and either change requests layout. updateShadow
        // runs on every call, even when nothing changed.
        if(boundsRight != right || boundsBottom != bottom) {
            boundsRight = right;
            boundsBottom = bottom;
            requestLayout();
        }
        if(boundsLeft != left || boundsTop != top) {
            boundsLeft = left;
            boundsTop = top;
            requestLayout();
        }
        updateShadow();
    }

    public void setTintColor(int color) {
        // Multiplies image colours by the tint when the content image draws; it does not redraw by
        // itself, so doSync invalidates after calling it.
        tintFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void showContextMenu(String[] szMenuItemTitle, int[] idMenuItem, int[] idMenuParent) {
        // The parallel arrays give each menu item's title, id and parent id; the returned mode is
        // kept so removal and detach can finish it.
        contextActionMode = startActionMode(new ActionModeCallback2(this, szMenuItemTitle, idMenuItem, idMenuParent));
    }

    @Override
    public final ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
        // The top-level view sends its descendants' action modes to the activity instead of
        // passing them further up.
        if(kind == 4096) return App.sActivity.startContextActionMode(originalView, callback);
        return super.startActionModeForChild(originalView, callback);
    }

    @Override
    public final ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type) {
        // Same routing for the overload that takes an action mode type.
        if(kind == 4096) return App.sActivity.startContextActionMode(originalView, callback);
        return super.startActionModeForChild(originalView, callback, type);
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // The item id goes straight to native code with this view's handle; returning true marks
        // the click as handled.
        NativeActionItemClicked(nativeView, item.getItemId());
        return true;
    }

    @Override public final boolean onTouchEvent(MotionEvent event) {
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            App activity = App.sActivity;
            // A context action mode is finished on any touch-down, unless it was started for a
            // web view.
            if(activity.actionMode != null && !(activity.actionAnchorView instanceof UIWeb)) activity.finishActionMode();
        }
        // A detached view, with handle 0, declines the event so it is not consumed.
        if(nativeView == 0) return false;
        int nPointers = event.getPointerCount(), action = event.getActionMasked(), actionIndex = event.getActionIndex();
        // getRawX and getRawY describe the first pointer, and the same offset turns every pointer
        // into screen coordinates below the status bar. Example: raw Y 500, local Y 100 and status
        // bar 24 give offsetY 376, so a second pointer at local Y 150 maps to 526.
        float offsetX = event.getRawX() - event.getX(), offsetY = event.getRawY() - event.getY();
        offsetY -= Utils.getStatusBarHeight();
        for(int i = 0; i < nPointers; ++i) {
            pointerIds[i] = event.getPointerId(i);
            pointerXs[i] = event.getX(i) + offsetX;
            pointerYs[i] = event.getY(i) + offsetY;
        }
        // pointerIds[actionIndex] is the id of the pointer this event's action refers to;
        // lastEvent is always false from here.
        NativeOnTouchEvent(nativeView, action, event.getEventTime(), pointerIds[actionIndex], nPointers, pointerIds, pointerXs, pointerYs, false);
        return true;
    }

    @Override public final void draw(Canvas canvas) {
        // The canvas is already shifted by the scroll, so adding scrollX and scrollY makes the
        // clip and border follow the visible frame. Example: borderWidth 4, size 100x50 and no
        // scroll give the rectangle (2,2) to (98,48), and the 4-pixel stroke spans 0 to 4 on each
        // edge.
        int clipLeft = getScrollX();
        int clipTop = getScrollY();
        float halfBorderWidth = borderWidth / 2.0f;
        if(clipEnabled) {
            // Clip the view to the middle line of its border
            if(borderWidth > 0 && Color.alpha(borderColor) != 0) saveCount = canvas.save();
            if(cornerRadius > 0.0f) {
                try {
                    canvas.clipPath(Utils.createRoundRectPath(clipLeft + halfBorderWidth, clipTop + halfBorderWidth, clipLeft + getWidth() - halfBorderWidth, clipTop + getHeight() - halfBorderWidth, cornerRadius));
                }
                catch(UnsupportedOperationException exception) {
                    // The radius is reset to 0 before cornerRadiusSupported is cleared, because
                    // setCornerRadius ignores calls once it is false; after this every view clips
                    // to rectangles.
                    setCornerRadius(0.0f);
                    cornerRadiusSupported = false;
                    canvas.clipRect(clipLeft + halfBorderWidth, clipTop + halfBorderWidth, clipLeft + getWidth() - halfBorderWidth, clipTop + getHeight() - halfBorderWidth);
                }
            } else canvas.clipRect(clipLeft + halfBorderWidth, clipTop + halfBorderWidth, clipLeft + getWidth() - halfBorderWidth, clipTop + getHeight() - halfBorderWidth);
        }
        // Background, onDraw output and children are all drawn inside the clip.
        super.draw(canvas);
        if(borderWidth > 0 && Color.alpha(borderColor) != 0) {
            if(clipEnabled) canvas.restoreToCount(saveCount);
            // borderPaint is shared, so its width and colour are set again for each view before
            // stroking.
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            tmpRect.set(clipLeft + halfBorderWidth, clipTop + halfBorderWidth, clipLeft + getWidth() - halfBorderWidth, clipTop + getHeight() - halfBorderWidth);
            if(cornerRadius > 0.0f) canvas.drawRoundRect(tmpRect, cornerRadius, cornerRadius, borderPaint);
            else canvas.drawRect(tmpRect, borderPaint);
        }
    }

    public static void onActionItemClicked(int actionItemIndex, long nativeView) {
        // Static entry for callers holding only the index and the handle; the index is sent as the
        // item id.
        NativeActionItemClicked(nativeView, actionItemIndex);
    }

    @Override
    public final void doSync(
      boolean syncInteractive, boolean interactive, boolean syncEnabled, boolean enabled, boolean syncBorder, int borderColorValue, int borderWidth,
      boolean syncCornerRadius, float cornerRadius, boolean syncBackgroundColor, int backgroundColorValue, boolean syncBounds, float boundsLeft, float boundsTop, float boundsRight, float boundsBottom,
      boolean syncPosition, float posX, float posY, boolean syncRotation, float rotation, boolean syncScale, float scaleX, float scaleY,
      boolean syncAlpha, float alpha, boolean syncShadow, boolean shadowEnabled, float shadowOffsetX, float shadowOffsetY, float shadowRadius, float shadowOpacity,
      boolean syncContent, Object image, int[] frameIndices, boolean tinted, int tintColor, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
      boolean ninePatch, int stretchLeft, int stretchTop, int stretchRight, int stretchBottom, boolean syncKind, int kind,
      boolean syncClip, boolean clipEnabled, boolean invalidateRequested, float reservedValue, int reservedFlags, boolean syncClipChildren, boolean clipChildren) {
        // Each sync flag guards its group of values, so native code can send only what changed;
        // animatable properties are handed to AnimationSet instead of being set here directly.
        if(syncClipChildren) setClipChildren(clipChildren);
        if(syncInteractive) this.interactive = interactive;
        if(syncEnabled) setEnabled(enabled);
        if(syncClip) {
            this.clipEnabled = clipEnabled;
            invalidate();
        }
        if(syncBorder) {
            this.borderWidth = borderWidth;
            AnimationSet.setBorderColor(this, borderColorValue);
        }
        if (syncCornerRadius) setCornerRadius(cornerRadius);
        if(syncBackgroundColor) AnimationSet.setBackgroundColor(this, backgroundColorValue);
        if(syncBounds) AnimationSet.setBounds(this, boundsLeft, boundsTop, boundsRight, boundsBottom);
        if(syncPosition) AnimationSet.setPosition(this, posX, posY);
        if(syncRotation) AnimationSet.setRotation(this, rotation);
        if(syncScale) AnimationSet.setScale(this, scaleX, scaleY);
        if(syncAlpha) AnimationSet.setAlpha(this, alpha);
        // The shadow is updated only when the enabled state, x offset or radius differ from the
        // stored values.
        if(syncShadow && (this.shadowEnabled != shadowEnabled || this.shadowOffsetX != shadowOffsetX || this.shadowRadius != shadowRadius)) {
            this.shadowEnabled = shadowEnabled;
            this.shadowOffsetX = shadowOffsetX;
            this.shadowRadius = shadowRadius;
            updateShadow();
        }
        if(invalidateRequested) invalidate();
        if(syncContent) {
            // The drawer persists between syncs, so the chunk buffer is built once and later syncs
            // only overwrite its stretch values.
            if(contentImage == null) contentImage = new BitmapDrawer();
            if(ninePatch) {
                ByteBuffer chunk = contentImage.chunkData;
                if(chunk == null) {
                    // Serialized nine-patch chunk: header, zero offsets and padding, 2 x-divs, 2 y-divs and 9 colors
                    chunk = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
                    contentImage.chunkData = chunk;
                    chunk.put((byte) 1);
                    chunk.put((byte) 2);
                    chunk.put((byte) 2);
                    chunk.put((byte) 9);
                    for(int i = 0; i < 7; ++i) chunk.putInt(0);
                    // Stretch values start at byte 32, which is 4 header bytes plus seven 4-byte
                    // zeros, so the else branch writes at 32, 36, 40 and 44 in the same order; the
                    // total is 4 + 28 + 16 + 36 = 84 bytes.
                    chunk.putInt(stretchLeft);
                    chunk.putInt(stretchRight);
                    chunk.putInt(stretchTop);
                    chunk.putInt(stretchBottom);
                    for(int i = 0; i < 9; ++i) chunk.putInt(1);
                } else {
                    chunk.putInt(32, stretchLeft);
                    chunk.putInt(36, stretchRight);
                    chunk.putInt(40, stretchTop);
                    chunk.putInt(44, stretchBottom);
                }
            } else contentImage.chunkData = null;
            contentImage.padding = new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
            if(tinted) setTintColor(tintColor);
            else tintFilter = null;
            // Frames are cleared first, so a sync with a single bitmap stops any earlier frame
            // sequence. With frames, image must be a Bitmap array, and its first bitmap is shown
            // at once.
            AnimationSet.setBitmapFrames(this, null, null);
            if(frameIndices != null) {
                Bitmap[] bitmaps = (Bitmap[]) image;
                AnimationSet.setBitmapFrames(this, bitmaps, frameIndices);
                contentImage.setBitmap(bitmaps[0]);
            }
            else contentImage.setBitmap((Bitmap)image);
            invalidate();
        } else if(tintFilter != null && tinted) {
            setTintColor(tintColor);
            invalidate();
        }
        if(syncKind) {
            this.kind = kind;
            invalidate();
        }
        // An animation the AnimationSet calls attached is started if it has not started yet; a
        // started one whose low 8 flag bits are all clear is removed. The cast requires the
        // animation to be an AnimationSet.
        Animation animation = getAnimation();
        if(animation != null) {
            if(!animation.hasStarted()) startAnimation(animation);
            else if((((AnimationSet)animation).flags & 0xff) == 0) clearAnimation();
        }
    }

    public void syncHourglass(boolean syncAlpha, float alpha){
        // Reduced sync that only updates alpha, with the same start-or-clear handling of the
        // view's animation as doSync.
        if(syncAlpha) AnimationSet.setAlpha(this, alpha);
        Animation animation = getAnimation();
        if(animation != null) {
            if(!animation.hasStarted()) startAnimation(animation);
            else if((((AnimationSet)animation).flags & 0xff) == 0) clearAnimation();
        }
    }

    public static View findContentView(View view) {
        // Depth-first search for the android.R.id.content view that checks the view itself before
        // its children; returns null when none exists.
        if(view.getId() == android.R.id.content) return view;
        if(view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for(int i = 0, n = viewGroup.getChildCount(); i < n; ++i) {
            View contentView = findContentView(viewGroup.getChildAt(i));
            if(contentView != null) return contentView;
            }
        }
        return null;
    }
}
