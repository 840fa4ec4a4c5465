package app.videocall;

import com.app.mobile.CameraEventsAdapter;

/**
 * Passes the first decoded frame notification on to the owning controller.
 */
public final class FirstFrameListener extends CameraEventsAdapter {
    public final CallController owner;

    public FirstFrameListener(CallController callController) {
        this.owner = callController;
    }

    @Override
    public void onFirstFrameAvailable() {
        this.owner.notifyCaptureDevice();
    }
}
