package com.app.mobile;

import java.util.function.Consumer;

/**
 * Hands a permission answer to a waiting thread: stores it in out[0] and signals the lock.
 */
public final class BooleanResultConsumer implements Consumer<Boolean> {
	public final boolean[] out;
	public final SignalLock lock;

	public BooleanResultConsumer(boolean[] out, SignalLock lock) {
		this.out = out;
		this.lock = lock;
	}

	@Override
	public final void accept(Boolean granted) {
		// Stored before the signal, so the woken thread reads the answer; a null Boolean throws on
		// unboxing and nothing is signalled.
		out[0] = granted;
		lock.signal();
	}
}
