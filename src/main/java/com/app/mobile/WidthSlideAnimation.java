package com.app.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates an AnimatedOverlay's container width and places the container, main panel and list view
 * on each frame. fromX is used only right-to-left, toX only left-to-right.
 */
public final class WidthSlideAnimation extends Animation {
    public final AnimatedOverlay host;
    public final int endWidth, startWidth;
    public final float fromX, toX;
    public final int mode;

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // Both modes animate the panel width from startWidth at time 0 to endWidth at time 1. For
        // right alignment, the panel's right edge stays at toX. Mode 0 pins the content to the
        // startWidth edge and the edge view to endWidth; the other mode does the reverse.
        switch (mode) {
            case 0: {
                // Width grows linearly: start 100, end 300 at time 0.5 gives 200.
                AnimatedOverlay.setGroupSize(host.container, (int) (interpolatedTime * (endWidth - startWidth)) + startWidth, host.container.getLayoutParams().height);
                float edgeX = 0f;
                if (host.isRtl()) {
                    // Right-to-left keeps the left edge fixed at fromX, with both children at x 0.
                    host.container.setX(fromX);
                    host.mainPanel.setX(0f);
                } else {
                    host.container.setX(toX - host.container.getWidth());
                    host.mainPanel.setX(host.container.getWidth() - startWidth);
                    edgeX = host.container.getWidth() - endWidth;
                }
                host.listView.setX(edgeX);
                break;
            }
            default: {
                AnimatedOverlay.setGroupSize(host.container, (int) (interpolatedTime * (endWidth - startWidth)) + startWidth, host.container.getLayoutParams().height);
                float edgeX = 0f;
                if (host.isRtl()) {
                    host.container.setX(fromX);
                    host.mainPanel.setX(0f);
                } else {
                    host.container.setX(toX - host.container.getWidth());
                    host.mainPanel.setX(host.container.getWidth() - endWidth);
                    edgeX = host.container.getWidth() - startWidth;
                }
                host.listView.setX(edgeX);
                break;
            }
        }
    }

    /**
     * The argument order is endWidth before startWidth.
     */
    public WidthSlideAnimation(AnimatedOverlay host, int endWidth, int startWidth, float fromX, float toX, int mode) {
        this.mode = mode;
        this.host = host;
        this.endWidth = endWidth;
        this.startWidth = startWidth;
        this.fromX = fromX;
        this.toX = toX;
    }
}
