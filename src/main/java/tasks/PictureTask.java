/*
 * Freezes the camera view and shows the captured picture instead: it marks the controller
 * inactive, pauses the camera, stacks a zoomable image layer and a button layer on the root
 * layout, turns both to the current rotation and starts the save task. The new views and the save
 * task are kept on the activity.
 */
package tasks;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.mobile.CaptureActivity;
import com.app.mobile.PictureTransform;
import com.app.mobile.RotatableFrameLayout;
import com.app.mobile.SaveImageTask;
import com.app.mobile.ZoomImageView;

/**
 * Runs on the UI thread once a picture is taken: the camera is paused, the picture is shown with
 * confirm and close buttons, and saving starts in the background.
 */
public final class PictureTask implements Runnable {
	public final CaptureActivity activity;
	public final Bitmap bitmap;
	public final PictureTransform transform;
	public final byte[] originalJpeg;
	public final int kind;

	public PictureTask(CaptureActivity activity, Bitmap bitmap, PictureTransform transform, byte[] originalJpeg, int kind) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.transform = transform;
		this.originalJpeg = originalJpeg;
		this.kind = kind;
	}

	@Override
	public void run() {
		CaptureActivity a = activity;
		a.controllerActive = false;
		a.cameraController.onPause();

		a.previewContainer = new RotatableFrameLayout(a);
		a.overlay = new ZoomImageView(a);
		a.overlay.setImageBitmap(bitmap);
		a.previewContainer.addView(a.overlay, fill());
		a.rootLayout.addView(a.previewContainer, fill());

		// Added after the image layer, this layer is drawn on top, so its confirm and close
		// buttons stay above the picture.
		a.secondaryPreview = new RotatableFrameLayout(a);
		a.rootLayout.addView(a.secondaryPreview, fill());
		a.addConfirmButton(a.secondaryPreview);
		a.addCloseButton(a.secondaryPreview, false);
		// Both layers get the same adjusted rotation so the buttons turn with the image.
		int rotation = CaptureActivity.adjustRotation(CaptureActivity.currentRotation);
		a.previewContainer.setRotation(rotation);
		a.secondaryPreview.setRotation(rotation);

		a.saveTask = new SaveImageTask(a, a.cameraController, bitmap, transform, originalJpeg);
		a.saveTask.execute();
	}

	public static FrameLayout.LayoutParams fill() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
	}
}
