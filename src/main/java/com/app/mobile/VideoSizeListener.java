package com.app.mobile;

import android.media.MediaPlayer;

/**
 * Passes new video dimensions to the video view and requests a layout so it can resize.
 */
public final class VideoSizeListener
        implements MediaPlayer.OnVideoSizeChangedListener {

    public final VideoSurfaceListener host;

    public VideoSizeListener(VideoSurfaceListener host) {
        this.host = host;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        final VideoTextureView videoView =
            host.videoView;
        
        videoView.videoWidth = width;
        videoView.videoHeight = height;
        videoView.requestLayout();
    }

}
