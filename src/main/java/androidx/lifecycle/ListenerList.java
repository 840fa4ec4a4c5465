package androidx.lifecycle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners that may be added and removed from any thread while it is walked.
 */
public class ListenerList {
	public final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

	public ListenerList(int kind) {
	}

	public final void addListener(Object listener) {
		// addIfAbsent keeps each listener once, so a duplicate add is ignored and one remove drops
		// it.
		listeners.addIfAbsent(listener);
	}

	public final void removeListener(Object listener) {
		listeners.remove(listener);
	}
}
