package app.videocall;

/**
 * A peer's entry in the controller's connection map.
 */
public interface PeerHolder {
}
