package com.app.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class WidthSlideAnimation extends Animation {
    public final AnimatedOverlay host;
    public final int fromWidth, toWidth;
    public final float fromX, toX;
    public final int mode;

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // Both modes animate the panel width from toWidth at time 0 to fromWidth at time 1. For
        // right alignment, the panel's right edge stays at toX. Mode 0 pins the content to the
        // toWidth edge and the edge view to fromWidth; the other mode does the reverse.
        switch (mode) {
            case 0: {
                AnimatedOverlay.setGroupSize(host.container, (int) (interpolatedTime * (fromWidth - toWidth)) + toWidth, host.container.getLayoutParams().height);
                float edgeX = 0f;
                if (host.isRtl()) {
                    host.container.setX(fromX);
                    host.mainPanel.setX(0f);
                } else {
                    host.container.setX(toX - host.container.getWidth());
                    host.mainPanel.setX(host.container.getWidth() - toWidth);
                    edgeX = host.container.getWidth() - fromWidth;
                }
                host.listView.setX(edgeX);
                break;
            }
            default: {
                AnimatedOverlay.setGroupSize(host.container, (int) (interpolatedTime * (fromWidth - toWidth)) + toWidth, host.container.getLayoutParams().height);
                float edgeX = 0f;
                if (host.isRtl()) {
                    host.container.setX(fromX);
                    host.mainPanel.setX(0f);
                } else {
                    host.container.setX(toX - host.container.getWidth());
                    host.mainPanel.setX(host.container.getWidth() - fromWidth);
                    edgeX = host.container.getWidth() - toWidth;
                }
                host.listView.setX(edgeX);
                break;
            }
        }
    }

    public WidthSlideAnimation(AnimatedOverlay host, int fromWidth, int toWidth, float fromX, float toX, int mode) {
        this.mode = mode;
        this.host = host;
        this.fromWidth = fromWidth;
        this.toWidth = toWidth;
        this.fromX = fromX;
        this.toX = toX;
    }
}
