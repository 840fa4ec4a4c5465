package camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * Repeats an autofocus every 2 s while the camera is in the auto or macro focus mode (continuous
 * modes focus by themselves); cancelFocus ends the loop.
 */
public final class AutoFocusManager implements Camera.AutoFocusCallback, Runnable {
	public final Camera camera;
	public final boolean useAutoFocus;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public boolean stopped;

	public AutoFocusManager(Camera camera) {
		this.camera = camera;
		String mode = camera.getParameters().getFocusMode();
		// Other focus modes make every run a no-op, and cancelFocus then skips cancelAutoFocus.
		useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode);
		// The first focus starts at once, from the constructor.
		run();
	}

	@Override
	public synchronized void run() {
		if (useAutoFocus && !stopped) {
			try {
				// When autoFocus throws, onAutoFocus never comes, so the loop ends.
				camera.autoFocus(this);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void onAutoFocus(boolean success, Camera camera) {
		// The next focus runs 2000 ms after this one ends, on the main looper.
		if (!stopped)
			handler.postDelayed(this, 2000L);
	}

	public synchronized void cancelFocus() {
		// Set first, under the lock, so a callback that arrives later posts nothing.
		stopped = true;
		handler.removeCallbacks(this);
		if (useAutoFocus) {
			try {
				camera.cancelAutoFocus();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
