package com.app.mobile;

import android.view.View;

/** Watches the window's decor view: when its width changes (e.g. a rotation), a shown toolbar is rebuilt for it. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
	public final MenuPopupController controller;

	public LayoutChangeListener(MenuPopupController controller) {
		this.controller = controller;
	}

	@Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only a width change while the toolbar shows triggers a rebuild; height-only changes and
		// a hidden toolbar are ignored.
		if (controller.popupPresenter.isShowing() && right - left != oldRight - oldLeft) {
			controller.forceRefresh = true;
			controller.refreshMenu();
		}
	}
}
