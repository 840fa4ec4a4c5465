/*
 * Walks a NodeList along its next links and, as a listener, steps back when its current node is
 * removed, so iteration continues at that node's successor.
 */
package collections;

import java.util.Iterator;

public final class NodeIterator implements Iterator, NodeListener {
    public final NodeList list;
    public Node current;
    public boolean first;

    public NodeIterator(NodeList list) {
        this.list = list;
        this.first = true;
    }

    @Override
    public final void onNodeRemoved(Node node) {
        // Runs before unlinking, so prev is still valid; with no predecessor, first makes next()
        // restart at the new head.
        if (node == current) {
            current = current.prev;
            first = current == null;
        }
    }

    @Override
    public boolean hasNext() {
        if (first) {
            return list.head != null;
        } else {
            return current != null && current.next != null;
        }
    }

    @Override
    public Object next() {
        Node node;

        if (first) {
            first = false;
            node = list.head;
        } else if (current != null) {
            node = current.next;
        } else {
            // Past the end, next returns null rather than throwing.
            node = null;
        }

        current = node;
        return current;
    }
}
