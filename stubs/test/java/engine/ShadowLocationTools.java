package engine;

import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for LocationTools' natives: fixes and provider status changes are recorded. */
@Implements(className = "com.app.mobile.LocationTools")
public class ShadowLocationTools {
	@Implementation
	protected static void NativeOnLocationChanged(long handlerId, long locationHandle, Location location) {
		Engine.record("NativeOnLocationChanged", handlerId, locationHandle, location.getProvider(), location.getLatitude(),
				location.getLongitude(), location.getTime());
	}

	@Implementation
	protected static void NativeOnProviderStatusChanged(long handle, String provider, boolean enabled) {
		Engine.record("NativeOnProviderStatusChanged", handle, provider, enabled);
	}
}
