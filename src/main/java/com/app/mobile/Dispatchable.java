package com.app.mobile;

import java.util.function.Consumer;

/**
 * Exposes an id, flags and a consumer.
 */
public interface Dispatchable {

	public long getId();
	
	public int getFlags();
	
	public Consumer getConsumer();
}
