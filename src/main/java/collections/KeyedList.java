/*
 * NodeList with a HashMap for key lookup instead of a linear scan.
 */
package collections;

import java.util.HashMap;

public final class KeyedList extends NodeList {
    public final HashMap keyIndex = new HashMap();

    @Override
    public final Node findNode(Object key) {
        return (Node) keyIndex.get(key);
    }

    @Override
    public final Object removeNode(Object key) {
        // Must run before the key is removed, because super.removeNode finds the node through this
        // map.
        Object ret = super.removeNode(key);
        keyIndex.remove(key);

        return ret;
    }
}
