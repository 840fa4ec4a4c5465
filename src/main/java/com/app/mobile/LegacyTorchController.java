package com.app.mobile;

import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import java.io.IOException;

/**
 * The flashlight through the legacy android.hardware.Camera: the torch flash mode over a running preview.
 */
public final class LegacyTorchController implements TorchController {
	/**
	 * Non-null while this controller holds an opened camera; cleared on turning off or when
	 * parameters are rejected.
	 */
	public Camera camera;

	@Override
	public final boolean hasTorch() {
		// Reports the device feature only; it does not check that a camera can be opened.
		return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
	
	@Override
	public final void setTorch(boolean enabled) {
		String m;
		if (enabled) {
			// Calling again while the torch is already on is a no-op, so a second Camera.open is
			// never attempted.
			if (camera!=null)
				return;
			camera = Camera.open();
			try {
				Camera.Parameters p = camera.getParameters();
				// Focus and flash go in one setParameters call, so a rejection releases the camera
				// with neither applied.
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(p);
			} catch (RuntimeException e) {
				// A rejected parameter frees the camera again, so a later call can retry.
				camera.release();
				camera = null;
				throw e;
			}
			
			try {
				// Some devices light the torch only while a preview runs, so a dummy texture gives
				// the preview a target.
				camera.setPreviewTexture( new SurfaceTexture(0) );
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.startPreview();
			m = Build.MANUFACTURER;
            // On Samsung devices an autofocus call is issued after the preview starts.
            if (m.contains("samsung") || m.contains("Samsung"))
            	camera.autoFocus( new EmptyAutoFocusCallback() );
		} else {
			// Turning off while already off does nothing.
			if (camera!=null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
	}

}
