package collections;

/**
 * Told by NodeList.removeNode about a node before it is unlinked.
 */
public interface NodeListener {
    /**
     * The node still has its links here, so next and prev can be followed.
     */
    void onNodeRemoved(Node node);
}
