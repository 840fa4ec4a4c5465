package com.app.mobile;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the overlay's dim and panel views while the animation runs and blocks the trigger.
 */
public final class AnimationStateListener
        implements Animation.AnimationListener {

    public final AnimatedOverlay owner;

    public AnimationStateListener(AnimatedOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        final AnimatedOverlay owner = this.owner;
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
