package engine;

import com.app.mobile.NfcNdefTagManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for NfcNdefTagManager's natives: scanned tags and the end of a scan are recorded. */
@Implements(NfcNdefTagManager.class)
public class ShadowNfcNdefTagManager {
	@Implementation
	protected static void NativeOnNdefTagScanned(long nativeObject, int maxSize) {
		Engine.record("NativeOnNdefTagScanned", nativeObject, maxSize);
	}

	@Implementation
	protected static void NativeOnActiveScanningShutDown(long nativeObject) {
		Engine.record("NativeOnActiveScanningShutDown", nativeObject);
	}
}
