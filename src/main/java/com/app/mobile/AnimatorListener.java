/*
 * Routes animation end and cancel callbacks to a target chosen by an integer type. Types 0 and 1
 * treat the target as an AnimatedOverlay and dismiss its popup window when the animation ends, and
 * type 0 also empties its container. Any other type treats the target as an ActionBarOverlayLayout
 * and clears its running top animator and fling flag. Only type 2 does that reset on cancel as
 * well; other types leave cancel to the adapter.
 */
package com.app.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionBarOverlayLayout;

public final class AnimatorListener extends AnimatorListenerAdapter {

    public final Object target;
    public final int type;

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (type) {
            case 0: {
                AnimatedOverlay layout = (AnimatedOverlay) target;
                layout.popupWindow.dismiss();
                layout.container.removeAllViews();
                break;
            }
            case 1:
                ((AnimatedOverlay) target).popupWindow.dismiss();
                break;
            default: {
                ActionBarOverlayLayout layout = (ActionBarOverlayLayout) target;
                layout.currentActionBarTopAnimator = null;
                layout.animatingForFling = false;
                break;
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        switch (type) {
            case 2: {
                ActionBarOverlayLayout layout = (ActionBarOverlayLayout) target;
                layout.currentActionBarTopAnimator = null;
                layout.animatingForFling = false;
                break;
            }
            default:
                super.onAnimationCancel(animation);
                break;
        }

    }

    /**
     * Each branch casts target without a check, so it must be of the class its type expects.
     */
    public AnimatorListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }
}
