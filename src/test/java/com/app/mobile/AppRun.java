package com.app.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import engine.StartApp;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts App the way Android does, with the engine stand-in, for the app tests. */
final class AppRun {
	private AppRun() {
	}

	/** Launches App (with the intent, if any) and runs the loader and UI threads until the engine shows content or a dialog is up. */
	static ActivityController<App> start(Intent intent, boolean loadLibs) throws InterruptedException {
		return StartApp.launch(intent, loadLibs);
	}

	/**
	 * Launches with no intent and with the libraries loaded, which is what every test here needs.
	 */
	static ActivityController<App> start() throws InterruptedException {
		return start(null, true);
	}

	/**
	 * Runs the tasks due now on the main looper, including any they post, without moving the clock
	 * forward.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the dialog shown last. */
	static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		// The click's effects are posted, so they run here before the caller checks them.
		idle();
	}
}
