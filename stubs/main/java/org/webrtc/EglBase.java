// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

public interface EglBase {
	interface Context {
	}

	Context getEglBaseContext();

	void release();

	/** The stand-in renders nothing, so its EGL base only hands out one context. */
	static EglBase create() {
		Context context = new Context() {
		};
		return new EglBase() {
			@Override
			public Context getEglBaseContext() {
				return context;
			}

			// This frees nothing, unlike WebRTC's EGL base.
			@Override
			public void release() {
			}
		};
	}
}
