package com.app.mobile;

import android.content.Context;
import android.view.ViewGroup;

/** Base of the engine's views: holds the shadow the engine sets and shows it as the view's elevation. */
public abstract class BaseViewGroup extends ViewGroup {
    public boolean shadowEnabled;
    public float shadowOffsetX, shadowRadius;

    public BaseViewGroup(Context context) {
        super(context);
    }

    public void updateShadow() {
        // A disabled shadow gives elevation 0; a radius of 4 gives elevation 4.
        setElevation(shadowEnabled ? shadowRadius : 0.0f);
    }
}
