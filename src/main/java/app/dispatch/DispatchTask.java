package app.dispatch;

import android.graphics.Bitmap;

import com.app.mobile.UIView;

/**
 * A UI-thread task: kind 8 shows a bitmap as the target view's content.
 */
public final class DispatchTask implements Runnable {
	public final Object target;
	public final Object arg;
	public final int kind;

	public DispatchTask(Object target, Object arg, int kind) {
		this.target = target;
		this.arg = arg;
		this.kind = kind;
	}

	@Override
	public void run() {
		// Any kind but 8 does nothing.
		switch (kind) {
			case 8:
				// The target must be a UIView and arg a Bitmap; otherwise the cast throws.
				UIView view = (UIView) target;
				view.setContentImage((Bitmap) arg);
				view.invalidate();
				break;
		}
	}
}
