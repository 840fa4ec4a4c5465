package com.app.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimatorListener extends AnimatorListenerAdapter {

    public final Object target;
    public final int type;

    @Override
    public void onAnimationEnd(Animator animation) {
        // Type 0 dismisses the popup and empties the panel; type 1 only dismisses.
        switch (type) {
            case 0: {
                AnimatedOverlay layout = (AnimatedOverlay) target;
                layout.iconView.dismiss();
                layout.container.removeAllViews();
                break;
            }
            case 1:
                ((AnimatedOverlay) target).iconView.dismiss();
                break;
        }
    }

    public AnimatorListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }
}
