package engine;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.content.ClipData;
import android.os.Handler;
import android.os.Looper;

import com.app.mobile.App;
import com.app.mobile.IView;
import com.app.mobile.UIView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Engine stand-in for App's natives: the library load answers {@link Engine#loadLibs}, NativeAppInit does what the
 * engine does at start (creates the root content with the project's own UIView.create and hands it to App.show on
 * the UI thread), and every other callback is recorded in {@link Engine#calls}.
 */
@Implements(App.class)
public class ShadowApp extends ShadowActivity {
	/** The handle the stand-in gives the root content it creates. */
	public static final long ROOT_HANDLE = 1L;

	@Implementation
	protected static boolean NativeLoadLibs() {
		Engine.record("NativeLoadLibs");
		return Engine.loadLibs;
	}

	@Implementation
	protected static void NativeAppInit(String arg) {
		Engine.record("NativeAppInit", arg);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				IView content = UIView.create(ROOT_HANDLE);
				// Like the engine, size the root content to the window's content area (position is its centre).
				View area = App.sActivity.findViewById(android.R.id.content);
				float w = area.getWidth(), h = area.getHeight();
				((UIView) content).doSync(true, true, false, false, false, 0, 0, false, 0, true, Color.WHITE,
						true, 0, 0, w, h, true, w / 2, h / 2, false, 0, false, 1, 1, false, 1, false, false, 0, 0, 0, 0,
						false, null, null, false, 0, 0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, false, false, false, 0, 0,
						false, false);
				App.show(content);
			}
		});
	}

	@Implementation
	protected static void NativeAppTerm() {
		Engine.record("NativeAppTerm");
	}

	@Implementation
	protected static void NativeUnLoadLibs() {
		Engine.record("NativeUnLoadLibs");
	}

	@Implementation
	protected static void NativeApplicationStateChanged(boolean active) {
		Engine.record("NativeApplicationStateChanged", active);
	}

	@Implementation
	protected static void NativeApplicationDestroy() {
		Engine.record("NativeApplicationDestroy");
	}

	@Implementation
	protected static void NativeOnBack() {
		Engine.record("NativeOnBack");
	}

	@Implementation
	protected static void NativeOnKeyEvent(int action, int code, int metaState, int unicodeChar) {
		Engine.record("NativeOnKeyEvent", action, code, metaState, unicodeChar);
	}

	@Implementation
	protected static void NativeOnOrientationChanged(int orientation) {
		Engine.record("NativeOnOrientationChanged", orientation);
	}

	@Implementation
	protected static void NativeOnDesktopVisibleAreaChanged(int cx, int cy, int cxOnscreen) {
		Engine.record("NativeOnDesktopVisibleAreaChanged", cx, cy, cxOnscreen);
	}

	@Implementation
	protected static void NativeOnLocaleChanged() {
		Engine.record("NativeOnLocaleChanged");
	}

	@Implementation
	protected static void NativeOnLowMemory() {
		Engine.record("NativeOnLowMemory");
	}

	@Implementation
	protected static void NativeDownloadTaskComplete(long taskId) {
		Engine.record("NativeDownloadTaskComplete", taskId);
	}

	@Implementation
	protected static void NativeOnActivityResult(long requestId, boolean completed, int resultCode, String dataString,
			String type, String packageName, Bundle extras, ClipData clipData) {
		Engine.record("NativeOnActivityResult", requestId, completed, resultCode, dataString, type, packageName);
	}

	@Implementation
	protected static void NativeOnPermission(long requestId, boolean granted) {
		Engine.record("NativeOnPermission", requestId, granted);
	}

	@Implementation
	protected static void NativeOnProximityStateChanged(boolean state) {
		Engine.record("NativeOnProximityStateChanged", state);
	}

	@Implementation
	protected static void NativeSetProcessResult(long requestId, int resultCode) {
		Engine.record("NativeSetProcessResult", requestId, resultCode);
	}

	@Implementation
	protected static void NativeOnMultimediaContentChanged(int uriIndex) {
		Engine.record("NativeOnMultimediaContentChanged", uriIndex);
	}
}
