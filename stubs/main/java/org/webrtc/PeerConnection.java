// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two connections in one process find each other through what they exchange: each one's SDP names its
 * session (its address), and its ICE candidate carries that address. Once both sides have a local and a
 * remote description that name each other and one side has the other's candidate, they connect: the
 * tracks each side added arrive at the other as a remote stream, data channels open on both ends, and
 * video frames flow from the sending track to the remote one.
 */
public class PeerConnection {
	public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

	public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

	public enum IceGatheringState { NEW, GATHERING, COMPLETE }

	public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

	public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

	public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

	public static class IceServer {
		public final String uri, username, password;

		IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}

		public static Builder builder(String uri) {
			return new Builder(uri);
		}

		public static class Builder {
			private final String uri;
			private String username = "", password = "";

			Builder(String uri) {
				this.uri = uri;
			}

			public Builder setUsername(String username) {
				this.username = username;
				return this;
			}

			public Builder setPassword(String password) {
				this.password = password;
				return this;
			}

			public IceServer createIceServer() {
				return new IceServer(uri, username, password);
			}
		}
	}

	public static class RTCConfiguration {
		public List<IceServer> iceServers;
		public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
		public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

		public RTCConfiguration(List<IceServer> iceServers) {
			this.iceServers = iceServers;
		}
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		default void onStandardizedIceConnectionChange(IceConnectionState newState) {
		}

		default void onConnectionChange(PeerConnectionState newState) {
		}

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onIceCandidatesRemoved(IceCandidate[] candidates);

		default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
		}

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();

		default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
		}

		default void onTrack(RtpTransceiver transceiver) {
		}
	}

	/** Local addresses of the live connections (the "network"). */
	private static final Map<Integer, PeerConnection> NETWORK = new ConcurrentHashMap<>();
	private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);

	private final Observer observer;
	private final int port = NEXT_PORT.incrementAndGet();
	private final List<RtpSender> senders = new ArrayList<>();
	private final List<DataChannel> channels = new ArrayList<>();
	private SessionDescription localDescription, remoteDescription;
	private int candidatePort = -1;
	private PeerConnection peer;
	private MediaStream received;

	PeerConnection(Observer observer) {
		this.observer = observer;
		NETWORK.put(port, this);
	}

	/**
	 * The stream ids are ignored here, while the library throws a NullPointerException when they
	 * are null and uses them to group the track.
	 */
	public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
		if (track == null) throw new NullPointerException("addTrack without a track");
		RtpSender sender = new RtpSender(track, Collections.singletonList(new RtpParameters.Encoding(null, true, null)));
		senders.add(sender);
		return sender;
	}

	/**
	 * The init's direction and stream ids are ignored, so every transceiver here sends.
	 */
	public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
		RtpSender sender = new RtpSender(track, init.sendEncodings);
		senders.add(sender);
		return new RtpTransceiver(sender);
	}

	public DataChannel createDataChannel(String label, DataChannel.Init init) {
		DataChannel channel = new DataChannel(label);
		channels.add(channel);
		return channel;
	}

	private String describe() {
		StringBuilder sdp = new StringBuilder("v=0\r\no=- " + port + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		int mid = 0;
		for (RtpSender sender : senders) {
			MediaStreamTrack track = sender.track();
			sdp.append("m=").append(track instanceof VideoTrack ? "video" : "audio").append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(mid++)
					.append("\r\na=msid:stream ").append(track.id()).append("\r\n");
		}
		if (!channels.isEmpty()) sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:").append(mid).append("\r\n");
		return sdp.toString();
	}

	/** The session id of the "o=" line is the address of the connection that wrote the SDP. */
	private static int sessionOf(SessionDescription description) {
		if (description == null || description.description == null) return -1;
		for (String line : description.description.split("\r\n")) {
			if (line.startsWith("o=")) {
				try {
					return Integer.parseInt(line.split(" ")[1]);
				} catch (RuntimeException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * The observer is called synchronously on the caller's thread, and the constraints are
	 * ignored; the library reports the result asynchronously on its own thread.
	 */
	public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
	}

	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
		if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
			sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
			return;
		}
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
	}

	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		localDescription = sdp;
		sdpObserver.onSetSuccess();
		// Exactly one host candidate is handed out at once on the caller's thread, and no
		// signaling or gathering change is ever reported, unlike the library, which gathers
		// candidates asynchronously and reports both.
		observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
		link();
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		// The only check is that the o= line's session id parses as an integer; the library
		// rejects any SDP that does not parse as a whole.
		if (sessionOf(sdp) < 0) {
			sdpObserver.onSetFailure("Failed to parse SessionDescription");
			return;
		}
		remoteDescription = sdp;
		sdpObserver.onSetSuccess();
		link();
	}

	public boolean addIceCandidate(IceCandidate candidate) {
		String[] parts = candidate.sdp == null ? new String[0] : candidate.sdp.split(" ");
		if (parts.length < 6) return false;
		try {
			// Only the sixth space-separated field is read, as a port, and the rest of the
			// candidate is ignored.
			candidatePort = Integer.parseInt(parts[5]);
		} catch (NumberFormatException e) {
			return false;
		}
		link();
		return true;
	}

	private boolean ready(PeerConnection other) {
		return other != null && localDescription != null && other.localDescription != null
				&& sessionOf(remoteDescription) == other.port && sessionOf(other.remoteDescription) == port;
	}

	private void link() {
		PeerConnection other;
		synchronized (NETWORK) {
			if (peer != null) return;
			other = NETWORK.get(candidatePort);
			if (other == null) {
				for (PeerConnection c : NETWORK.values()) if (c.candidatePort == port) other = c;
			}
			if (other == null || other.peer != null || !ready(other)) return;
			peer = other;
			other.peer = this;
		}
		other.receiveFrom(this);
		receiveFrom(other);
		other.openChannels();
		openChannels();
		// Only CONNECTED is reported on connecting; this stub never reports NEW or CONNECTING and
		// never calls onIceConnectionChange, which the library does.
		other.observer.onConnectionChange(PeerConnectionState.CONNECTED);
		observer.onConnectionChange(PeerConnectionState.CONNECTED);
	}

	private void receiveFrom(PeerConnection from) {
		MediaStream stream = new MediaStream("stream");
		for (RtpSender sender : from.senders) {
			MediaStreamTrack track = sender.track();
			if (track instanceof VideoTrack) {
				VideoTrack remote = new VideoTrack(track.id());
				sender.remote = remote;
				((VideoTrack) track).addSink(sender.forward);
				stream.videoTracks.add(remote);
			} else if (track instanceof AudioTrack) {
				stream.audioTracks.add(new AudioTrack(track.id(), null, (AudioTrack) track));
			}
		}
		received = stream;
		if (!stream.videoTracks.isEmpty() || !stream.audioTracks.isEmpty()) observer.onAddStream(stream);
	}

	private void openChannels() {
		for (DataChannel channel : channels) {
			DataChannel far = new DataChannel(channel.label());
			far.open(channel);
			peer.observer.onDataChannel(far);
			channel.open(far);
		}
	}

	/** Inbound stats of the received stream, with the ids and members a stats reader follows. */
	public void getStats(RTCStatsCollectorCallback callback) {
		long now = System.nanoTime() / 1000;
		Map<String, RTCStats> map = new HashMap<>();
		MediaStream stream = received;
		if (stream != null) {
			int n = 0;
			for (VideoTrack track : stream.videoTracks) {
				Map<String, Object> members = new HashMap<>();
				members.put("framesDecoded", track.frames);
				if (track.frames > 0) {
					members.put("frameWidth", track.width);
					members.put("frameHeight", track.height);
				}
				n = addInbound(map, now, "Video", n, members);
			}
			for (AudioTrack track : stream.audioTracks) {
				Map<String, Object> members = new HashMap<>();
				members.put("audioLevel", track.level());
				n = addInbound(map, now, "Audio", n, members);
			}
		}
		callback.onStatsDelivered(new RTCStatsReport(now, map));
	}

	private static int addInbound(Map<String, RTCStats> map, long now, String kind, int n, Map<String, Object> trackMembers) {
		String trackId = "RTCMediaStreamTrack_receiver_" + n;
		Map<String, Object> inbound = new HashMap<>();
		inbound.put("trackId", trackId);
		inbound.put("kind", kind.toLowerCase());
		String id = "RTCInboundRTP" + kind + "Stream_" + (1000 + n);
		map.put(id, new RTCStats(now, "inbound-rtp", id, inbound));
		map.put(trackId, new RTCStats(now, "track", trackId, trackMembers));
		return n + 1;
	}

	public void dispose() {
		NETWORK.remove(port);
		for (RtpSender sender : senders) {
			if (sender.track() instanceof VideoTrack) ((VideoTrack) sender.track()).removeSink(sender.forward);
			sender.remote = null;
		}
		for (DataChannel channel : channels) channel.close();
		PeerConnection other = peer;
		peer = null;
		if (other != null) {
			for (DataChannel channel : other.channels) channel.close();
			other.peer = null;
			for (RtpSender sender : other.senders) sender.remote = null;
			other.observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
		}
	}
}
