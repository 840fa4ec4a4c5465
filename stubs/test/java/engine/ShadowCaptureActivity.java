package engine;

import com.app.mobile.CaptureActivity;
import com.app.mobile.MultimediaToolsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Engine stand-in for CaptureActivity's natives: the capture result is recorded; the engine's
 * MultimediaToolsImpl for a handle is what a run put into {@link Engine#data} under
 * "MultimediaToolsImpl:" + handle.
 */
@Implements(CaptureActivity.class)
public class ShadowCaptureActivity extends ShadowActivity {
	@Implementation
	protected static void NativeOnResult(long nativeHandle, String filepath, String mimeType, int resultCode, String extra) {
		Engine.record("NativeOnResult", nativeHandle, filepath, mimeType, resultCode, extra);
	}

	@Implementation
	protected static MultimediaToolsImpl NativeGetMultimediaToolsImpl(long nativeHandle) {
		return (MultimediaToolsImpl) Engine.data.get("MultimediaToolsImpl:" + nativeHandle);
	}
}
