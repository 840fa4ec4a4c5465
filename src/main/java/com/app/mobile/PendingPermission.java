package com.app.mobile;

import java.util.function.Consumer;

/**
 * A pending permission request: answered when a result for its permission id (the request code) comes back.
 */
public final class PendingPermission implements PendingRequest {
	public final int permissionId;
	public final long reqId;
	public final BooleanResultConsumer callback;
	public final int variant;

	public PendingPermission(int permissionId, long reqId, BooleanResultConsumer callback, int variant) {
		this.permissionId = permissionId;
		this.reqId = reqId;
		this.callback = callback;
		this.variant = variant;
	}

	@Override
	public long getId() {
		return reqId;
	}

	@Override
	public int getRequestCode() {
		// The permission id is the request code the result comes back under.
		return permissionId;
	}

	@Override
	public Consumer getConsumer() {
		// The callback is handed out as the consumer of the answer.
		return callback;
	}
}
