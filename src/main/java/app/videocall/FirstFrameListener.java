package app.videocall;

import com.app.mobile.CameraEventsAdapter;

/**
 * On the camera's first frame, has the owning controller report the capture device.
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
