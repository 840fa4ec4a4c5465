package collections;

/**
 * One link of a NodeList: a key/value pair with its neighbours. Two nodes are equal when key and
 * value are.
 */
public class Node {
    public final Object key;
    public final Object value;
    public Node next;
    public Node prev;

    public Node(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Node))
            return false;
        Node node = (Node) obj;
        // key must not be null; value may be, and two null values match.
        return key.equals(node.key) && (value == null ? node.value == null : value.equals(node.value));
    }

    @Override
    public int hashCode() {
        // Agrees with equals: the key hash XOR the value hash, where a null value counts as 0.
        return key.hashCode() ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
