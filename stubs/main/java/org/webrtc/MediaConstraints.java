// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
	public static class KeyValuePair {
		private final String key, value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public final List<KeyValuePair> optional = new ArrayList<>();
}
