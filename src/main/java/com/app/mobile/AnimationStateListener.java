package com.app.mobile;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the overlay's main panel and overflow list while the overflow animation runs and blocks the overflow button.
 */
public final class AnimationStateListener
        implements Animation.AnimationListener {

    public final AnimatedOverlay owner;

    public AnimationStateListener(AnimatedOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        owner.overflowButton.setEnabled(false);

        owner.mainPanel.setVisibility(View.VISIBLE);
        owner.listView.setVisibility(View.VISIBLE);        
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // End handling is posted, not run now, so it happens after the current animation callback.
        owner.container.post(new ActionRunnable(5, this));
    }
    
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
