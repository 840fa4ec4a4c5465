/*
 * Continues SDP creation: when WebRTC creates a session description, it is set as the peer
 * connection's local description. A SetSessionDescriptionObserver built with this observer, the
 * description and a mode reports the result.
 */
package app.videocall;

import org.webrtc.SessionDescription;

import rtc.SdpObserverBase;

public final class CreateSessionDescriptionObserver extends SdpObserverBase {
    public final VideoCallConnection connection;
    public final int mode;

    public CreateSessionDescriptionObserver(VideoCallConnection videoCallConnection, int mode) {
        this.mode = mode;
        this.connection = videoCallConnection;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // Mode 0 is forwarded as 0, and every other mode value is collapsed to 1.
        switch (this.mode) {
            case 0:
                this.connection.peerConnection.setLocalDescription(new SetSessionDescriptionObserver(this, sessionDescription, 0), sessionDescription);
                return;
            default:
                this.connection.peerConnection.setLocalDescription(new SetSessionDescriptionObserver(this, sessionDescription, 1), sessionDescription);
                return;
        }
    }
}
