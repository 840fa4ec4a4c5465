// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

public class AudioSource {
	/** Level of what the device microphone picks up (0..1); the stand-in has no microphone, a run sets it. */
	public static volatile double microphoneLevel;
}
