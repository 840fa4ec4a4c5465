package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for the printer search callback: each printer found is recorded. */
@Implements(className = "com.app.mobile.BluetoothConnection")
public class ShadowBluetoothConnection {
	@Implementation
	protected static void nativeOnPrinterFound(String name, String address, long cbAddr) {
		Engine.record("nativeOnPrinterFound", name, address, cbAddr);
	}
}
