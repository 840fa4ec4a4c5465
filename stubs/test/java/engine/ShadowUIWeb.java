/*
 * Each callback logs one Engine.record entry: the view handle and its one argument.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Engine stand-in for UIWeb's natives: records the load, script result and focus callbacks. */
@Implements(className = "com.app.mobile.UIWeb")
public class ShadowUIWeb extends ShadowWebView {
	@Implementation
	protected static void NativeOnLoadComplete(long nativeView, String url) {
		Engine.record("NativeOnLoadComplete", nativeView, url);
	}

	@Implementation
	protected static void NativeOnLoadStarting(long nativeView, String url) {
		Engine.record("NativeOnLoadStarting", nativeView, url);
	}

	@Implementation
	protected static void NativeOnJSResult(long nativeView, String result) {
		Engine.record("NativeOnJSResult", nativeView, result);
	}

	@Implementation
	protected static void NativeOnFocusChanged(long nativeView, boolean hasFocus) {
		Engine.record("NativeOnFocusChanged", nativeView, hasFocus);
	}
}
