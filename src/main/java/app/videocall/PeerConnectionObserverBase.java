/*
 * Gives PeerConnection.Observer callbacks fixed, final behaviour. Add-track, candidate removal,
 * ICE connection, receiving, gathering, renegotiation and signaling events are ignored.
 * Selected-pair, standardized ICE and onTrack go to the interface's own default methods. Because
 * these methods are final, a subclass cannot react to any of these events; callbacks not declared
 * here, such as stream, data-channel, candidate and connection-state events, are left for
 * subclasses.
 */
package app.videocall;

import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

public abstract class PeerConnectionObserverBase implements PeerConnection.Observer {
    @Override
    public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public final void onRenegotiationNeeded() {
    }

    @Override
    public final void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        PeerConnection.Observer.super.onSelectedCandidatePairChanged(event);
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public final void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState state) {
        PeerConnection.Observer.super.onStandardizedIceConnectionChange(state);
    }

    @Override
    public final void onTrack(RtpTransceiver transceiver) {
        PeerConnection.Observer.super.onTrack(transceiver);
    }
}
