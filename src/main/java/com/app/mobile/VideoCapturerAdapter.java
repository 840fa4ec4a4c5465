/*
 * Adapts VideoFrameListener calls to a WebRTC VideoSource. Start reports a successful capturer
 * start to the source's capturer observer, each frame is passed to it unchanged, and stop reports
 * the capturer as stopped.
 */
package com.app.mobile;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public final class VideoCapturerAdapter implements VideoFrameListener {

    public final VideoSource source;

    public VideoCapturerAdapter(VideoSource source) {
        this.source = source;
    }

    @Override
	public void onFrame(VideoFrame frame) {
        source.getCapturerObserver().onFrameCaptured(frame);
    }
    
    @Override
    public void onStart() {
        source.getCapturerObserver().onCapturerStarted(true);
    }

    @Override
    public void onStop() {
        source.getCapturerObserver().onCapturerStopped();
    }
}
