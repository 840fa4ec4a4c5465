package engine;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for a camera sensor: Robolectric's camera hands an empty JPEG to takePicture; this one
 * hands the JPEG a run put into {@link Engine#data} under "camera.jpeg".
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null)
			shutter.onShutter();
		if (jpeg != null)
			jpeg.onPictureTaken((byte[]) Engine.data.get("camera.jpeg"), camera);
	}
}
