/*
 * Callbacks for a video stream's start, its stop and each WebRTC frame.
 */
package com.app.mobile;

import org.webrtc.VideoFrame;

public interface VideoFrameListener {
    void onStart();
    void onStop();
    void onFrame(VideoFrame videoFrame);
}
