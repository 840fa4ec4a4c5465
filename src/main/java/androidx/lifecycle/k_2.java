package androidx.lifecycle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners that may be added and removed from any thread while it is walked: c adds, a
 * removes.
 */
public class k_2 {
	public final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

	public k_2(int kind) {
	}

	public final void c(Object listener) {
		listeners.addIfAbsent(listener);
	}

	public final void a(Object listener) {
		listeners.remove(listener);
	}
}
