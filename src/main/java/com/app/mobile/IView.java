/*
 * The contract that the engine's views implement. The engine pushes state into a view through
 * doSync and doSyncChildren, walks the tree with traceViews and isEnabledRecursive, and cuts the
 * link with detachNative or removeFromParent. The remaining getters and setters read or change
 * single properties: colors, bounds, position, pivot and animation.
 */
package com.app.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Animation;

/** A view of the engine's view tree: created, synced and arranged by the native engine. */
public interface IView {
    void setVisible(boolean visible);
    long getNativeView();
    void doSyncChildren(IView[] children);
    void traceViews(int level);
    void detachNative();
    void removeFromParent();
    boolean isEnabledRecursive();
    void applyLayout();

    /**
     * Each property group follows its own boolean: syncBounds comes before the four bounds floats,
     * syncContent before the image and its tint, padding and nine-patch values, syncClip before
     * clipEnabled. The values are passed one by one, so a change to the list has to be matched by
     * every implementation and by the native code that calls this.
     */
    void doSync(
      boolean syncInteractive, boolean interactive, boolean syncEnabled, boolean enabled, boolean syncBorder, int borderColorValue, int borderWidth,
      boolean syncCornerRadius, float cornerRadius, boolean syncBackgroundColor, int backgroundColorValue, boolean syncBounds, float boundsLeft, float boundsTop, float boundsRight, float boundsBottom,
      boolean syncPosition, float posX, float posY, boolean syncRotation, float rotation, boolean syncScale, float scaleX, float scaleY,
      boolean syncAlpha, float alpha, boolean syncShadow, boolean shadowEnabled, float shadowOffsetX, float shadowOffsetY, float shadowRadius, float shadowOpacity,
      boolean syncContent, Object image, int[] frameIndices, boolean tinted, int tintColor, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
      boolean ninePatch, int stretchLeft, int stretchTop, int stretchRight, int stretchBottom, boolean syncKind, int kind,
      boolean syncClip, boolean clipEnabled, boolean invalidateRequested, float reservedValue, int reservedFlags, boolean syncClipChildren, boolean clipChildren);

    int getBorderColor();
    int getBackgroundColor();
    void setBorderColor(int color);
    void setBackgroundColor(int color);
    /**
     * getBounds, getPosition and getPivot return nothing and write into the object the caller
     * passes.
     */
    void getBounds(RectF out);
    void setBounds(float left, float top, float right, float bottom);
    void getPosition(PointF out);
    void setPosition(float x, float y);
    void getPivot(PointF out);
    Animation getAnimation();
    void setAnimation(Animation animation);
}
