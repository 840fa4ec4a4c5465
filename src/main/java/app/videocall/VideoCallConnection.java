/*
 * Owns one call's peer connection and the state its WebRTC callbacks share. The constructor builds
 * the connection from the ICE server list with a PeerEventObserver attached. That observer and
 * StatsCallback read and update the level, speaking, size, freeze and quality fields here, and
 * both report through the same CallController. Surface registration publishes a frame holder under
 * the call id, and close tears down the canvas channel and disposes the peer connection.
 */
package app.videocall;

import android.util.SparseArray;

import com.app.mobile.TaskExecutor;
import com.app.mobile.BitmapUpdateTask;
import com.app.mobile.WebRtcRegistry;
import com.app.mobile.RemoteCanvas;
import com.app.mobile.ViewHost;
import com.app.mobile.FrameHolder;
import com.app.mobile.ScreenFrameInfo;

import common.EnumUtils;
import common.MediaQualityReport;

import java.util.ArrayList;
import java.util.Iterator;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;

public final class VideoCallConnection implements PeerHolder, ViewHost {
    public RemoteCanvas channelListener;
    public final int callId;
    public final CallController eventSink;
    /**
     * Level the bitrate limit is taken from; 1 turns the video encodings off.
     */
    public int requestedLevel;
    /**
     * Read by the stats callback; 1 makes it report a 0 by 0 remote size.
     */
    public int resolutionLevel;
    public boolean speaking;
    public boolean speakingReported;
    /**
     * Local capture size and frame rate; while any of them is 0, the stats callback keeps the
     * previous quality grade.
     */
    public VideoSize localSize;
    public final VideoSize remoteSize;
    public double freezeScore;
    public MediaQualityReport qualityReport;
    public long lastFramesDecoded;
    public boolean simulcast;
    public MediaStream remoteStream;
    public RtpSender videoSender;
    public final PeerConnection peerConnection;

    public VideoCallConnection(int callId, CallController callController, ArrayList<IceServerConfig> serverConfigs, PeerConnectionFactory peerConnectionFactory) {
        this.resolutionLevel = 3;
        this.requestedLevel = 3;
        this.simulcast = false;
        this.localSize = new VideoSize();
        this.remoteSize = new VideoSize();
        this.speaking = false;
        this.speakingReported = false;
        this.lastFramesDecoded = 0;
        this.freezeScore = 0.0d;
        this.qualityReport = new MediaQualityReport(1);
        this.callId = callId;
        this.eventSink = callController;
        ArrayList iceServers = new ArrayList();
        // A null list yields a configuration with no ICE servers; each entry becomes one server
        // with its URL, username and password.
        if (serverConfigs != null) {
            Iterator<IceServerConfig> it = serverConfigs.iterator();
            while (it.hasNext()) {
                IceServerConfig next = it.next();
                iceServers.add(PeerConnection.IceServer.builder(next.iceUrl).setUsername(next.username).setPassword(next.password).createIceServer());
            }
        }
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        // Gathering continues after the first candidates, so onIceCandidate can fire during the
        // whole call.
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        this.peerConnection = peerConnectionFactory.createPeerConnection(configuration, new PeerEventObserver(this));
    }

    public final void registerSurface(FrameHolder frameHolder) {
        CallController callController = this.eventSink;
        SparseArray<FrameHolder> frameHolders = WebRtcRegistry.getInstance().frameHolders;
        int id = this.callId;
        // Replaces any holder already stored for this call id. The type 26 event then carries the
        // call id as track id, plus the frame's width, height and dpi.
        frameHolders.put(id, frameHolder);
        CallEvent callEvent = new CallEvent();
        callEvent.type = 26;
        callEvent.callId = id;
        callEvent.videoTrackId = id;
        ScreenFrameInfo frameInfo = frameHolder.frameInfo;
        short width = frameInfo.width;
        VideoSize frameSize = callEvent.videoSize;
        frameSize.width = width;
        frameSize.height = frameInfo.height;
        callEvent.dpi = frameInfo.dpi;
        callController.dispatch(callEvent);
    }

    public final void unregisterSurface() {
        CallController callController = this.eventSink;
        SparseArray<FrameHolder> frameHolders = WebRtcRegistry.getInstance().frameHolders;
        int id = this.callId;
        // Removing an absent key leaves the SparseArray unchanged, and the type 27 event is
        // dispatched either way.
        frameHolders.remove(id);
        CallEvent callEvent = new CallEvent();
        callEvent.type = 27;
        callEvent.callId = id;
        callController.dispatch(callEvent);
    }

    public final void close() {
        RemoteCanvas remoteCanvas = this.channelListener;
        if (remoteCanvas != null) {
            // The runnable is queued only if the canvas has a host and a channel; the channel is
            // detached afterwards.
            if (remoteCanvas.frameBuffer != null && remoteCanvas.channel != null) {
                TaskExecutor.executor.execute(new BitmapUpdateTask(remoteCanvas, 0));
            }
            // The channel is detached even when no task was queued.
            remoteCanvas.setChannel(null);
        }
        PeerConnection connection = this.peerConnection;
        if (connection != null) {
            // Disposal follows detaching the canvas, and channelListener is cleared last.
            connection.dispose();
        }
        this.channelListener = null;
    }

    public final void applyBitrateLimit() {
        RtpSender rtpSender = this.videoSender;
        // Does nothing with simulcast layers or before a video sender exists.
        if (rtpSender != null && !this.simulcast) {
            int level = this.requestedLevel;
            // Level 1 deactivates every encoding while still writing its bitrate cap.
            boolean active = level != 1;
            int levelCase = BitrateSwitchMap.cases[EnumUtils.ordinal(level)];
            // Limit in kbit/s for the requested level
            int kbps = 330;
            // Case 1 gives 1 kbit/s, case 2 gives 130 and case 3 gives 1000; any other case,
            // including an unmapped 0, keeps 330. Example: case 2 becomes 130000 bit/s below.
            if (levelCase == 1) {
                kbps = 1;
            } else if (levelCase == 2) {
                kbps = 130;
            } else if (levelCase == 3) {
                kbps = 1000;
            }
            int bitrate = kbps * 1000;
            // Without an attached track nothing is changed, and the level is applied only on a
            // later call.
            if (rtpSender.track() != null) {
                RtpParameters parameters = rtpSender.getParameters();
                for (RtpParameters.Encoding encoding : parameters.encodings) {
                    encoding.active = active;
                    encoding.maxBitrateBps = Integer.valueOf(bitrate);
                }
                rtpSender.setParameters(parameters);
            }
        }
    }
}
