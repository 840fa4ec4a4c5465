/*
 * Each callback logs one entry; phone state changes leave out the timestamp.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for TelephonyToolsImpl's natives: received SMS and phone state changes are recorded. */
@Implements(className = "com.app.mobile.TelephonyToolsImpl")
public class ShadowTelephonyToolsImpl {
	@Implementation
	protected static void NativeOnSmsReceive(long handle, String sender, String message, long timestamp) {
		Engine.record("NativeOnSmsReceive", handle, sender, message, timestamp);
	}

	@Implementation
	protected static void NativePhoneStateChanged(long handle, String number, long timestamp, int state,
			int previousState) {
		Engine.record("NativePhoneStateChanged", handle, number, state, previousState);
	}
}
