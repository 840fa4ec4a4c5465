package com.app.mobile;

/**
 * A view that shows a remote screen; a FrameHolder posts each finished picture to it.
 */
public interface RtcViewListener {
}
