package engine;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Stand-in for a Camera2 sensor's still pictures: Robolectric's image reader holds no picture bytes; this one hands
 * the JPEG a run put into {@link Engine#data} under "camera.jpeg" as the next image, in one plane as a camera's JPEG
 * image carries it, or no image when a run put none in.
 */
@Implements(ImageReader.class)
public class ShadowPictureImageReader extends ShadowImageReader {
	@RealObject
	private ImageReader reader;

	@Implementation
	protected Image acquireNextImage() {
		// Each call returns the same JPEG without maxImages limit, unlike Android, which dequeues
		// each image once.
		final byte[] jpeg = (byte[]) Engine.data.get("camera.jpeg");
		if (jpeg == null)
			return null;
		final Image.Plane plane = new Image.Plane() {
			@Override
			public int getRowStride() {
				return 0;
			}

			@Override
			public int getPixelStride() {
				return 0;
			}

			@Override
			public ByteBuffer getBuffer() {
				return ByteBuffer.wrap(jpeg);
			}
		};
		return new Image() {
			@Override
			public int getFormat() {
				return ImageFormat.JPEG;
			}

			@Override
			public int getWidth() {
				return reader.getWidth();
			}

			@Override
			public int getHeight() {
				return reader.getHeight();
			}

			@Override
			public long getTimestamp() {
				return 0;
			}

			@Override
			public int getTransform() {
				return 0;
			}

			@Override
			public int getScalingMode() {
				return 0;
			}

			@Override
			public Image.Plane[] getPlanes() {
				return new Image.Plane[] {plane};
			}

			@Override
			public void close() {
			}
		};
	}
}
