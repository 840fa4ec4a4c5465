package engine;

import com.app.mobile.MultimediaToolsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for the device locks of calls: each lock request and release is recorded; a lock is
 * granted unless a run put false under "NativeTryLockDevices" + device (1 microphone, 2 camera).
 */
@Implements(MultimediaToolsImpl.class)
public class ShadowDeviceLocks {
	@Implementation
	protected static boolean NativeTryLockDevices(int device, int lock) {
		Engine.record("NativeTryLockDevices", device, lock);
		return !Boolean.FALSE.equals(Engine.data.get("NativeTryLockDevices" + device));
	}

	@Implementation
	protected static void NativeUnlockDevices(int device) {
		Engine.record("NativeUnlockDevices", device);
	}
}
