package app.videocall;

/**
 * Where a connection's events go.
 */
public interface CallEventSink {
}
