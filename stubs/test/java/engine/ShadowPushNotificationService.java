package engine;

import com.app.mobile.PushNotificationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for PushNotificationService's natives: callbacks are recorded; NativeCheckNotification answers
 * what a run put into {@link Engine#data} under "NativeCheckNotification:" + value (false when nothing was put).
 */
@Implements(PushNotificationService.class)
public class ShadowPushNotificationService {
	@Implementation
	protected static void NativeStoreNotification(String base, String text, String title, String param, boolean local) {
		Engine.record("NativeStoreNotification", base, text, title, param, local);
	}

	@Implementation
	protected static boolean NativeCheckNotification(String data, String base) {
		Engine.record("NativeCheckNotification", data, base);
		return Boolean.TRUE.equals(Engine.data.get("NativeCheckNotification:" + data));
	}

	@Implementation
	protected static void NativeProcessNotification(String base, String text, String title, String param, boolean local,
			boolean toast) {
		Engine.record("NativeProcessNotification", base, text, title, param, local, toast);
	}

	@Implementation
	protected static void NativeFake() {
	}
}
