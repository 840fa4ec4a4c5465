package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for Clipboard's native: the change callback is recorded. */
@Implements(className = "com.app.mobile.Clipboard")
public class ShadowClipboard {
	@Implementation
	protected static void NativeOnClipboardChange() {
		Engine.record("NativeOnClipboardChange");
	}
}
