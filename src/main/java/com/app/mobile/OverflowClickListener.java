package com.app.mobile;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.view.View;
import android.widget.ImageButton;

/**
 * The overflow button of the floating toolbar: opens the overflow list, or closes it when it is open, while the button
 * plays the matching icon animation.
 */
public final class OverflowClickListener implements View.OnClickListener {
    public final AnimatedOverlay owner;
    public final ImageButton button;

    public OverflowClickListener(AnimatedOverlay owner, ImageButton button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // The icon is picked from the state before the toggle: expanded plays the overflow
        // animation, collapsed the arrow.
        AnimatedVectorDrawable icon = (AnimatedVectorDrawable) (owner.expanded ? owner.overflowAnimIcon : owner.arrowAnimIcon);
        button.setImageDrawable(icon);
        icon.start();
        if (owner.expanded) {
            owner.closeOverflow();
        } else {
            owner.openOverflow();
        }
    }
}
