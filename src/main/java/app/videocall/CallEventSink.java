package app.videocall;

/**
 * Where a connection's events go; every user casts it to CallController.
 */
public interface CallEventSink {
}
