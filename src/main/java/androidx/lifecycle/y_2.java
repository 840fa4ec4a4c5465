package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * The API 30+ foreground start of the audio recording service (MultimediaToolsImpl), with the
 * microphone service type; the id is the one every recording notification shares.
 */
public final class y_2 {
	public static void r(Service service, Notification notification) {
		service.startForeground(0x70000000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
	}
}
