package com.app.mobile;

import java.util.function.Consumer;

/**
 * An entry of App.pendingRequests: a permission request of the engine (its request id) waiting for the result that
 * comes back under its request code, with an optional consumer of the answer.
 */
public interface PendingRequest {

	public long getId();
	
	public int getRequestCode();
	
	/**
	 * Implementations may return null when nothing but the engine waits for the answer.
	 */
	public Consumer getConsumer();
}
