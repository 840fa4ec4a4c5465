/*
 * Mutable record that carries one call notification to the controller's dispatch. Its type selects
 * the notification and callId names the connection; only the fields that notification needs are
 * set, and the rest keep their defaults.
 */
package app.videocall;

import common.MediaQualityReport;

public final class CallEvent {
    public int type;
    public int callId = 0;
    public String sdp;
    public String sdpMid;
    public int sdpMLineIndex = 0;
    public long videoTrackId = 0;
    public int videoState = 1;
    public int audioState = 1;
    public int captureDevice = 1;
    public MediaQualityReport quality = new MediaQualityReport(1);
    public final VideoSize videoSize = new VideoSize();
    public int dpi = 0;
    public boolean videoMuted = false;
    public boolean audioMuted = false;
    public boolean sharingEnabled = false;
    public boolean speaking = false;
}
