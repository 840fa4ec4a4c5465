/*
 * Sets up video playback once a texture is ready. It creates a new MediaPlayer on the activity,
 * renders into a Surface over the texture, registers size-change and prepared listeners and
 * prepares activity.outputPath synchronously. An IOException is only printed, which leaves the
 * player unprepared but still set on the activity.
 */
package com.app.mobile;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public final class VideoSurfaceListener implements TextureView.SurfaceTextureListener {
    public final VideoTextureView videoView;
    public final CaptureActivity activity;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        activity.mediaPlayer = new MediaPlayer();
        try {
            activity.mediaPlayer.setSurface(new Surface(surface));
            activity.mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            activity.mediaPlayer.setDataSource(activity.outputPath);
            activity.mediaPlayer.setOnPreparedListener(new PreparedListener(0, this));
            activity.mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false leaves releasing the SurfaceTexture to the caller rather than the
        // TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public VideoSurfaceListener(CaptureActivity activity, VideoTextureView videoView) {
        this.activity = activity;
        this.videoView = videoView;
    }
}
