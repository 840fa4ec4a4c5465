package com.app.mobile;

/**
 * Receives App's lifecycle events (App.addLifecycleCallbacks); onRotate comes when the orientation changes.
 */
public interface LifecycleCallbacks {
	/**
	 * All six methods must be implemented; none has a default.
	 */
	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onRotate();
}
