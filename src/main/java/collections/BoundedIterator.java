package collections;

import java.util.Iterator;

/**
 * Walks the nodes from start to end as they were when it was made (direction 0: along next,
 * else along prev); nodes removed meanwhile are skipped.
 */
public class BoundedIterator implements Iterator, NodeListener {
    public Node nextNode;
    public Node end;
    public final int direction;

    public BoundedIterator(Node start, Node end, int direction) {
        this.nextNode = start;
        this.end = end;
        this.direction = direction;
    }

    /**
     * Direction 0 goes along next, anything else along prev.
     */
    public Node step(Node node) {
        return direction == 0 ? node.next : node.prev;
    }

    public Node stepBack(Node node) {
        return direction == 0 ? node.prev : node.next;
    }

    @Override
    public void onNodeRemoved(Node node) {
        // The last node left is gone, so iteration ends.
        if (node == end && node == nextNode) {
            nextNode = end = null;
            return;
        }
        // The end moves back one, so the walk stops at the node before the removed one.
        if (node == end)
            end = stepBack(end);
        // Called before unlinking, so the removed node's links still lead to its neighbour.
        if (node == nextNode)
            nextNode = step(nextNode);
    }

    @Override
    public boolean hasNext() {
        return nextNode != null;
    }

    @Override
    public Object next() {
        Node node = nextNode;
        // Returning the end node clears nextNode, so end is the last node given.
        nextNode = node == null || node == end ? null : step(node);
        return node;
    }
}
