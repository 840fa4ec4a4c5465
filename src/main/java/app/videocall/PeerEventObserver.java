/*
 * Routes WebRTC events for one VideoCallConnection to its CallController. Remote streams are
 * stored on the connection and announced, and connection-state changes trigger bitrate limiting or
 * teardown notices. New data channels go to the connection's canvas, and each local ICE candidate
 * is wrapped in a CallEvent and dispatched.
 */
package app.videocall;

import com.app.mobile.RemoteCanvas;
import com.app.mobile.WebRtcRegistry;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public final class PeerEventObserver extends PeerConnectionObserverBase {
    public final VideoCallConnection connection;

    public PeerEventObserver(VideoCallConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        VideoCallConnection videoCallConnection = this.connection;
        // Stored so that later size reports from the stats callback pass the same stream; the size
        // is given as 0 by 0 until decoded frames provide real dimensions.
        videoCallConnection.remoteStream = mediaStream;
        videoCallConnection.eventSink.onRemoteVideo(videoCallConnection.callId, mediaStream, 0, 0);
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState peerConnectionState) {
        // Only CONNECTED, CLOSED and FAILED are acted on; other states are ignored.
        if (peerConnectionState.equals(PeerConnection.PeerConnectionState.CONNECTED)) {
            this.connection.applyBitrateLimit();
        } else if (peerConnectionState.equals(PeerConnection.PeerConnectionState.CLOSED)) {
            VideoCallConnection videoCallConnection = this.connection;
            videoCallConnection.eventSink.onRemoteStreamRemoved(videoCallConnection.callId);
        } else if (peerConnectionState.equals(PeerConnection.PeerConnectionState.FAILED)) {
            CallController callController = this.connection.eventSink;
            CallEvent callEvent = new CallEvent();
            callEvent.type = 23;
            int callId = this.connection.callId;
            callEvent.callId = callId;
            // Registry entries for this call are dropped before the type 23 event is dispatched,
            // so handlers already find them gone.
            WebRtcRegistry.getInstance().videoTracks.remove(callId);
            WebRtcRegistry.getInstance().frameHolders.remove(callId);
            callController.dispatch(callEvent);
        }
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // With no canvas attached, the data channel is ignored.
        RemoteCanvas remoteCanvas = this.connection.channelListener;
        if (remoteCanvas != null) {
            remoteCanvas.setChannel(dataChannel);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        VideoCallConnection videoCallConnection = this.connection;
        CallController callController = videoCallConnection.eventSink;
        CallEvent callEvent = new CallEvent();
        // The candidate's SDP line, media id and m-line index all travel in the event, so the
        // candidate can be rebuilt from it.
        callEvent.type = 31;
        callEvent.callId = videoCallConnection.callId;
        callEvent.sdp = iceCandidate.sdp;
        callEvent.sdpMid = iceCandidate.sdpMid;
        callEvent.sdpMLineIndex = iceCandidate.sdpMLineIndex;
        callController.dispatch(callEvent);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        VideoCallConnection videoCallConnection = this.connection;
        // Cleared before the removal notice so that later size updates no longer pass the old
        // stream.
        videoCallConnection.remoteStream = null;
        videoCallConnection.eventSink.onRemoteStreamRemoved(videoCallConnection.callId);
    }
}
