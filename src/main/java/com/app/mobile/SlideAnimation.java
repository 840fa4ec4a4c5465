package com.app.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class SlideAnimation extends Animation {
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
                AnimatedOverlay.setSize(host.panel, (int) (interpolatedTime * (fromWidth - toWidth)) + toWidth, host.panel.getLayoutParams().height);
                float edgeX = 0f;
                if (host.isLeftAligned()) {
                    host.panel.setX(fromX);
                    host.contentView.setX(0f);
                } else {
                    host.panel.setX(toX - host.panel.getWidth());
                    host.contentView.setX(host.panel.getWidth() - toWidth);
                    edgeX = host.panel.getWidth() - fromWidth;
                }
                host.edgeView.setX(edgeX);
                break;
            }
            default: {
                AnimatedOverlay.setSize(host.panel, (int) (interpolatedTime * (fromWidth - toWidth)) + toWidth, host.panel.getLayoutParams().height);
                float edgeX = 0f;
                if (host.isLeftAligned()) {
                    host.panel.setX(fromX);
                    host.contentView.setX(0f);
                } else {
                    host.panel.setX(toX - host.panel.getWidth());
                    host.contentView.setX(host.panel.getWidth() - fromWidth);
                    edgeX = host.panel.getWidth() - toWidth;
                }
                host.edgeView.setX(edgeX);
                break;
            }
        }
    }

    public SlideAnimation(AnimatedOverlay host, int fromWidth, int toWidth, float fromX, float toX, int mode) {
        this.mode = mode;
        this.host = host;
        this.fromWidth = fromWidth;
        this.toWidth = toWidth;
        this.fromX = fromX;
        this.toX = toX;
    }
}
