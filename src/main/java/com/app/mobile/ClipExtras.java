package com.app.mobile;

import android.content.ClipDescription;
import android.os.PersistableBundle;

public final class ClipExtras {
	/**
	 * Marks a clip's extras as sensitive (API 33).
	 */
	public static void setSensitive(PersistableBundle bundle) {
		// EXTRA_IS_SENSITIVE exists from API 33, so callers check the version first.
		bundle.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
	}
}
