package com.app.mobile;

import java.util.function.Consumer;

/**
 * A permission request waiting for a settings screen: kind 0 the app details (result code 9501), kind 1 the
 * all-files access (9500).
 */
public final class PendingSettingsRequest implements PendingRequest {
	public final long reqId;
	public final int kind;

	public PendingSettingsRequest(long reqId, int kind) {
		this.reqId = reqId;
		this.kind = kind;
	}

	@Override
	public long getId() {
		return reqId;
	}

	@Override
	public int getRequestCode() {
		// Any kind other than 0 maps to 9500, not only kind 1.
		return kind == 0 ? 9501 : 9500;
	}

	@Override
	public Consumer getConsumer() {
		// Settings requests have no consumer.
		return null;
	}
}
