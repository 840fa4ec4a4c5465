package engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for a camera sensor: Robolectric's camera hands an empty JPEG to takePicture; this one
 * hands the JPEG a run put into {@link Engine#data} under "camera.jpeg", or else a plain red frame of the picture size.
 * Like a camera driver, setParameters fails on a focus mode that a run put under "camera.rejects".
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected void setParameters(Camera.Parameters parameters) {
		if (parameters.getFocusMode() != null && parameters.getFocusMode().equals(Engine.data.get("camera.rejects")))
			throw new RuntimeException("setParameters failed");
		super.setParameters(parameters);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// Callbacks fire synchronously and raw never fires, unlike Android, which posts them to
		// the camera's looper.
		if (shutter != null)
			shutter.onShutter();
		byte[] picture = (byte[]) Engine.data.get("camera.jpeg");
		if (picture == null) {
			Camera.Size size = camera.getParameters().getPictureSize();
			Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.RED);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			picture = out.toByteArray();
		}
		if (jpeg != null)
			jpeg.onPictureTaken(picture, camera);
	}
}
