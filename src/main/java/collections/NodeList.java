/*
 * Doubly linked list of key/value nodes with head, tail and size. Its iterators are tracked weakly
 * and told about each removal while the node's links are still intact. Equality compares the
 * iterated items in order, while hashing ignores their order.
 */
package collections;

import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class NodeList implements Iterable {
    /**
     * Weak keys let an unreferenced iterator drop out without unregistering; the values are
     * unused.
     */
    public final WeakHashMap iterators = new WeakHashMap();
    public Node head;
    public Node tail;
    public int size = 0;

    public Node findNode(Object key) {
        Node current = head;
        while (current != null) {
            // Compares with the node key's equals, so the first equal key wins, and a null search
            // key matches nothing.
            if (current.key.equals(key))
                return current;
            current = current.next;
        }

        return null;
    }

    public Object removeNode(Object key) {
        Node node = findNode(key);
        if (node == null)
            return null;

        // Size drops and listeners run before unlinking, while node.prev and node.next are still
        // set, which NodeIterator relies on to step back.
        --size;

        // notify the live iterators of the removal
        if (!iterators.isEmpty()) {
            Set set = iterators.keySet();
            for (Object listener : set)
                ((NodeListener) listener).onNodeRemoved(node);
        }

        // unlink the node, fixing head and tail
        Node prev = node.prev;
        Node next = node.next;

        if (prev != null)
            prev.next = next;
        else
            head = next;

        if (node.next != null)
            node.next.prev = prev;
        else
            tail = prev;

        // Clearing both links detaches the node, so anyone still holding it can't walk back into
        // the list.
        node.next = null;
        node.prev = null;

        return node.value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof NodeList))
            return false;

        NodeList list = (NodeList) obj;
        // Lists of different size are unequal without iterating; otherwise items are compared in
        // order, with null matching only null.
        if (size != list.size)
            return false;

        Iterator thisIter = this.iterator();
        Iterator listIter = list.iterator();
        while (thisIter.hasNext() && listIter.hasNext()) {
            Object thisItem = thisIter.next();
            Object listItem = listIter.next();
            if (!(thisItem == null ? listItem == null : thisItem.equals(listItem)))
                return false;
        }

        return !(thisIter.hasNext() || listIter.hasNext());
    }

    @Override
    public final int hashCode() {
        int ret = 0;
        // A plain sum, so the same items in a different order give the same hash.
        for (Object item : this)
            ret += item.hashCode();

        return ret;
    }

    /**
     * Returns an iterator over the nodes and registers it to be notified
     * of removals.
     *
     * @return an Iterator over the collection
     */
    @Override
    public final Iterator iterator() {
        BoundedIterator iterator = new BoundedIterator(head, tail, 0);
        iterators.put(iterator, Boolean.FALSE);

        return iterator;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("[");
        // Printing goes through iterator(), so it also registers an iterator in the weak map.
        for (Iterator i = iterator(); i.hasNext(); ) {
            builder.append(i.next().toString());
            if (i.hasNext())
                builder.append(", ");
        }

        return builder.append("]").toString();
    }
}
