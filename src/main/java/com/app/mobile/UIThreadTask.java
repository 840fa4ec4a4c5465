package com.app.mobile;

/**
 * Hands one engine context back to the engine: kind 0 as a timer callback, 2 as a work item,
 * anything else (ucall) as work for the system thread.
 */
final class UIThreadTask implements Runnable {
	public long context;
	public final int kind;

	/**
	 * Kind 1 falls through to the default case, so this form hands the context to the system
	 * thread.
	 */
	UIThreadTask(long context) {
		this(context, 1);
	}

	UIThreadTask(long context, int kind) {
		this.context = context;
		this.kind = kind;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0:
			UIThread.handleTimer(context);
			break;
		case 2:
			UIThread.handleWorkItem(context);
			break;
		default:
			UIThread.handleSystemThread(context);
		}
	}
}
