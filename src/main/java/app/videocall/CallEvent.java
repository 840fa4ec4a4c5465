package app.videocall;

import common.MediaQualityReport;

/**
 * A mutable message to the controller; type decides which fields are meaningful.
 */
public final class CallEvent {
    public int type;
    public int callId = 0;
    public String sdp;
    public String sdpMid;
    public int sdpMLineIndex = 0;
    public long viewId = 0;
    /**
     * State fields start at 1 unless the event sets them.
     */
    public int videoState = 1;
    public int audioState = 1;
    public int connectionState = 1;
    public MediaQualityReport quality = new MediaQualityReport(1);
    public final VideoSize frameSize = new VideoSize();
    public int rotation = 0;
    public boolean videoEnabled = false;
    public boolean audioEnabled = false;
    public boolean screenShared = false;
    public boolean speaking = false;
}
