package com.app.mobile;

/**
 * Shows the floating toolbar of an active action mode, or hides it while a hide is requested, the content moves or
 * leaves the view, or the window has no focus.
 */
public final class ToolbarVisibilityHelper {
	public final MenuPopupController controller;
	public boolean hideRequested, moving, outOfBounds, windowFocused, active;

	public ToolbarVisibilityHelper(MenuPopupController controller) {
		this.controller = controller;
	}

	/**
	 * Does nothing while inactive. The menu is shown only when all four conditions allow it;
	 * otherwise a showing popup is marked hidden, animated out and its touch region cleared.
	 */
	public final void update() {
		if (!active) {
			return;
		}
		AnimatedOverlay popup = controller.popupPresenter;
		if (!hideRequested && !moving && !outOfBounds && windowFocused) {
			controller.refreshMenu();
		} else if (popup.isShowing()) {
			popup.hidden = true;
			popup.hideAnimator.start();
			popup.touchRegion.setEmpty();
		}
	}
}
