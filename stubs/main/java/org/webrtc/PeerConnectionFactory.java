// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
	public static class InitializationOptions {
		public static Builder builder(Context applicationContext) {
			return new Builder();
		}

		public static class Builder {
			public InitializationOptions createInitializationOptions() {
				return new InitializationOptions();
			}
		}
	}

	public static class Options {
	}

	public static class Builder {
		public Builder setOptions(Options options) {
			return this;
		}

		public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
			return this;
		}

		public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
			return this;
		}

		public PeerConnectionFactory createPeerConnectionFactory() {
			return new PeerConnectionFactory();
		}
	}

	/**
	 * This does nothing here; the library loads and initializes its native code, which must happen
	 * before building a factory.
	 */
	public static void initialize(InitializationOptions options) {
	}

	public static Builder builder() {
		return new Builder();
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack(id, source, null);
	}

	public VideoSource createVideoSource(boolean isScreencast) {
		return new VideoSource(isScreencast);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		VideoTrack track = new VideoTrack(id);
		source.tracks.add(track);
		return track;
	}

	/**
	 * The configuration, ICE servers included, is ignored.
	 */
	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
		return new PeerConnection(observer);
	}
}
