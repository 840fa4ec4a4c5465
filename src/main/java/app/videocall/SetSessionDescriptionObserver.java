/*
 * Final step of the local-description chain: when setting the description succeeds, the
 * connection's controller receives a CallEvent with the call id and the description's SDP text.
 * The mode copied from CreateSessionDescriptionObserver decides the event type, so the controller
 * can tell which kind of description was applied.
 */
package app.videocall;

import org.webrtc.SessionDescription;

import rtc.SdpObserverBase;

public final class SetSessionDescriptionObserver extends SdpObserverBase {
    public final CreateSessionDescriptionObserver delegate;
    public final SessionDescription sessionDescription;
    public final int mode;

    public SetSessionDescriptionObserver(CreateSessionDescriptionObserver delegate, SessionDescription description, int mode) {
        this.mode = mode;
        this.delegate = delegate;
        this.sessionDescription = description;
    }

    @Override
    public void onSetSuccess() {
        // Mode 0 dispatches type 29 and any other mode dispatches type 30; the two branches are
        // otherwise identical.
        switch (this.mode) {
            case 0: {
                CreateSessionDescriptionObserver createSessionDescriptionObserver = this.delegate;
                VideoCallConnection videoCallConnection = createSessionDescriptionObserver.connection;
                CallController callController = videoCallConnection.eventSink;
                CallEvent callEvent = new CallEvent();
                callEvent.type = 29;
                callEvent.callId = videoCallConnection.callId;
                // The SDP of the exact description that was applied, kept from creation time.
                callEvent.sdp = this.sessionDescription.description;
                callController.dispatch(callEvent);
                return;
            }
            default: {
                CreateSessionDescriptionObserver createSessionDescriptionObserver = this.delegate;
                VideoCallConnection videoCallConnection = createSessionDescriptionObserver.connection;
                CallController callController = videoCallConnection.eventSink;
                CallEvent callEvent = new CallEvent();
                callEvent.type = 30;
                callEvent.callId = videoCallConnection.callId;
                callEvent.sdp = this.sessionDescription.description;
                callController.dispatch(callEvent);
                return;
            }
        }
    }
}
