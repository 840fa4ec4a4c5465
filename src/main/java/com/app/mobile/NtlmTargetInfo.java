package com.app.mobile;

/**
 * The target information of an NTLM challenge: values by AV pair id (1..10).
 */
public final class NtlmTargetInfo {
	/**
	 * Eleven slots, so an AV pair id from 1 to 10 is its own index.
	 */
	public final Object[] entries = new Object[11];

	public Object getEntry(int id) {
		return entries[id];
	}
}
