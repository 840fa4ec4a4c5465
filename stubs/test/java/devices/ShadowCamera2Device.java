package devices;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Stand-in for a Camera2 device: Robolectric's device posts a new session's onConfigured to the handler given and
 * fails on none; Android then uses the calling thread's looper, and so does this one.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCamera2Device extends ShadowCameraDeviceImpl {
	@Implementation
	@Override
	protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
			throws CameraAccessException {
		super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
	}
}
