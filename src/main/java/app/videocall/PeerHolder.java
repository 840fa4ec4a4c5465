package app.videocall;

/**
 * A peer's entry in the controller's connection map; every user casts it to VideoCallConnection.
 */
public interface PeerHolder {
}
