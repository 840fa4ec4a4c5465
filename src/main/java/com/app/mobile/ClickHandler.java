/*
 * Routes clicks for several views through one listener, chosen by handlerId: 0 resets the play
 * button while playing, 1 switches camera, 2 cycles the flash mode, and any other id forwards a
 * MenuItem tag to the overlay's menu listener. target must be of the type its id expects, or the
 * cast fails.
 */
package com.app.mobile;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;

import com.ndu.IE2024timing.R;

import compat.ResourceHelper;

public final class ClickHandler implements View.OnClickListener {

	public final int handlerId;
	public final Object target;
	
	public ClickHandler(int handlerId, Object target) {
		this.handlerId = handlerId;
		this.target = target;
	}
	
	@Override
	public void onClick(View v) {
		switch (handlerId) {
		case 0:
			CaptureActivity p = (CaptureActivity)target;
			if (p.playing)
				p.resetPlayButton();
			break;
		case 1:
			((CaptureActivity)target).cameraController.switchCamera();
			break;
		case 2:
			p = (CaptureActivity)target;
			// Cycles 0, 1, 2 and back; for example mode 2 gives (2 + 1) % 3 = 0, shown with the
			// off icon.
			int flashMode = (p.flashlightMode + 1) % 3;
			p.flashlightMode = flashMode;
			int resId;
			switch(flashMode) {
			case 0: resId = R.drawable.camera_flash_off_btn; break;
			case 1: resId = R.drawable.camera_flash_on_btn; break;
			case 2:
			default: resId = R.drawable.camera_flash_auto_btn; break;
			}
			Drawable drawable = ResourceHelper.getDrawable(p, resId);
			p.flashButton.setImageDrawable(drawable);
			p.cameraController.setFlashMode(flashMode);
			break;
		default:
			if (v.getTag() instanceof MenuItem) {
				MenuItem.OnMenuItemClickListener listener = ((AnimatedOverlay)target).menuItemClickListener;
				if (listener != null)
					listener.onMenuItemClick((MenuItem)v.getTag());
			}
			break;
		}
	}
}
