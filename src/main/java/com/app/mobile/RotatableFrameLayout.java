package com.app.mobile;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame whose rotation is the sum of a base angle and an angle set from outside, applied around
 * its center.
 */
public final class RotatableFrameLayout extends FrameLayout {
    public float baseRotation;
    public float extraRotation;

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.setPivotX(this.getWidth() >> 1);
        this.setPivotY(this.getHeight() >> 1);
        // The remainder keeps the sign of the sum, so -90 stays -90.
        super.setRotation((this.baseRotation + this.extraRotation) % 360.0f);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float rotation = (this.baseRotation + this.extraRotation) % 360.0f;
        // At quarter turns either way the width and height specs are swapped, so the rotated
        // content fills its slot.
        if (Math.abs(rotation) == 90.0f || Math.abs(rotation) == 270.0f) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setRotation(float rotation) {
        // Only stores the angle and requests a layout; the rotation is applied in onLayout.
        this.extraRotation = rotation;
        this.requestLayout();
    }

    protected RotatableFrameLayout() {
        super(null);
    }

    public RotatableFrameLayout(Context context) {
        super(context);
    }
}
