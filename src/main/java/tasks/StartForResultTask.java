package tasks;

import android.content.Intent;

import com.app.mobile.App;

/**
 * Starts another application for a result (App.startDeviceApplicationAsync). The request id goes into the next slot
 * of App.pickerCallbacks and the activity is started with request code 10000 plus that slot, so onActivityResult
 * reports the result to the engine under the id.
 */
public final class StartForResultTask implements Runnable {
	public final Intent intent;
	public final long requestId;

	public StartForResultTask(Intent intent, long requestId) {
		this.intent = intent;
		this.requestId = requestId;
	}

	@Override
	public final void run() {
		App app = App.sActivity;
		int slot = app.nextPickerSlot;
		// Once the ring wraps, a slot is overwritten even if its earlier result never came.
		app.pickerCallbacks[slot] = requestId;
		try {
			app.startActivityForResult(intent, 10000 + slot);
			// The slot advances only after a successful start and wraps round: with 4 slots, slot
			// 3 is followed by 0.
			app.nextPickerSlot = (slot + 1) % app.pickerCallbacks.length;
		} catch (Throwable e) {
			// No application answers the intent: the request ends at once, not completed.
			App.NativeOnActivityResult(requestId, false, 0, null, null, null, null, null);
		}
	}
}
