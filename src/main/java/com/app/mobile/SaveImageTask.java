/*
 * Saves a captured frame off the UI thread through the controller's saveFrame. Back on the UI
 * thread it stores the returned path in the activity. If a progress spinner is showing, it also
 * removes the spinner, restores touch and finishes the activity with a JPEG result of code 0.
 */
package com.app.mobile;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.WindowManager;

public final class SaveImageTask extends AsyncTask {

	public final CaptureActivity activity;
	public final VideoCaptureController encoder;
	public final Bitmap bitmap;
	public final PictureTransform transform;
	public final byte[] data;

	@Override
	public final Object doInBackground(Object[] voids) {
		return encoder.saveFrame(bitmap, transform, data);
	}

	@Override
	public final void onPostExecute(Object result) {
		String path = (String)result;
		// The task reference is cleared whether or not the activity then finishes.
		activity.saveTask = null;
		activity.outputPath = path;
		// Without a spinner the path is only recorded and the activity stays open.
		if (activity.progressSpinner != null) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			activity.rootLayout.removeView(activity.progressSpinner);
			activity.progressSpinner = null;
			activity.removePreviewOverlay();
			activity.resultMime = "image/jpeg";
			activity.resultCode = 0;
			activity.finish();
		}
	}

	public SaveImageTask(CaptureActivity activity, VideoCaptureController encoder, Bitmap bitmap, PictureTransform transform, byte[] data) {
		this.activity = activity;
		this.encoder = encoder;
		this.bitmap = bitmap;
		this.transform = transform;
		this.data = data;
	}
}
