package com.app.mobile;

import android.util.SparseArray;

import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

/**
 * What calls share with the renderer views: the EGL base, the video tracks by peer id and the remote
 * screens by peer id. A shutdown drops the EGL base; the next getInstance makes a new one.
 */
public final class WebRtcRegistry {
    private static final WebRtcRegistry instance = new WebRtcRegistry();

    public EglBase eglBase;
    public final SparseArray<VideoTrack> videoTracks = new SparseArray<>();
    public final SparseArray<FrameHolder> frameHolders = new SparseArray<>();
    public int localPeerId;

    public static synchronized WebRtcRegistry getInstance() {
        // Recreates the EGL base after a shutdown cleared it. Being synchronized, concurrent
        // callers share one new base.
        if (instance.eglBase == null) instance.eglBase = EglBase.create();
        return instance;
    }
}
