package common;

import app.videocall.QualityLevel;

/**
 * One quality state of a peer's video: the level and whether the picture has stalled.
 */
public final class MediaQualityReport {
    public QualityLevel level;
    public boolean frozen;

    /** level is 1-based: 1 Good, 2 Average, 3 Bad. */
    public MediaQualityReport(int level) {
        // A level outside 1..values().length throws ArrayIndexOutOfBoundsException; frozen starts
        // false.
        this.level = QualityLevel.values()[level - 1];
    }
}
