/*
 * Width, height and frame rate, all 0 until set.
 */
package app.videocall;

public final class VideoSize {
    public int width = 0;
    public int height = 0;
    public int frameRate = 0;
    public boolean defaultProfile = false;
}
