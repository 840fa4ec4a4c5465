package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for UIAdView's natives: records the app lifecycle calls relayed to the ad container. */
@Implements(className = "com.app.mobile.UIAdView")
public class ShadowUIAdView extends ShadowUIView {
	@Implementation
	protected static void NativeOnAppStart(long handle) {
		Engine.record("NativeOnAppStart", handle);
	}

	@Implementation
	protected static void NativeOnAppStop(long handle) {
		Engine.record("NativeOnAppStop", handle);
	}

	@Implementation
	protected static void NativeOnAppRotate(long handle) {
		Engine.record("NativeOnAppRotate", handle);
	}

	@Implementation
	protected static void NativeOnAppDestroy(long handle) {
		Engine.record("NativeOnAppDestroy", handle);
	}
}
