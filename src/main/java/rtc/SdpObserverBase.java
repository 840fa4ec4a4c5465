package rtc;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * An SdpObserver that ignores every result; subclasses override the ones they need.
 */
public class SdpObserverBase implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
    }

    /**
     * Failures are ignored too, so a subclass that needs errors must override both failure
     * methods.
     */
    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
