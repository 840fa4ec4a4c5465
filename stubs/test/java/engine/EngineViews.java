package engine;

import com.app.mobile.App;
import com.app.mobile.IView;

import org.robolectric.android.controller.ActivityController;

/** What the engine does with its views, for the tests and the start: starts App and syncs views as the engine does. */
public final class EngineViews {
	private EngineViews() {
	}

	/** Starts App afresh with the engine stand-in and runs the UI thread until the engine's content is shown. */
	public static ActivityController<App> start() throws InterruptedException {
		ActivityController<App> controller = StartApp.launch(null, true);
		if (controller.get().appView == null)
			throw new IllegalStateException("the engine's content was not shown: " + Engine.calls);
		return controller;
	}

	/**
	 * The engine's doSync for a view at (left, top) of its parent, width x height, with a background, a border, an
	 * optional content image (a Bitmap, drawn in mode {@code kind}) and, when {@code stretch} is given, its nine-patch
	 * stretch area {left, top, right, bottom}.
	 */
	public static void sync(IView view, boolean interactive, int background, float left, float top, float width, float height,
			int borderColor, int borderWidth, android.graphics.Bitmap image, int[] stretch, int kind) {
		int[] s = stretch != null ? stretch : new int[4];
		int w = image != null ? image.getWidth() : 0, h = image != null ? image.getHeight() : 0;
		view.doSync(true, interactive, true, true, true, borderColor, borderWidth, false, 0f, true, background, true, 0f, 0f, width,
				height, true, left + width / 2, top + height / 2, false, 0f, false, 1f, 1f, true, 1f, false, false, 0f, 0f, 0f, 0f,
				image != null, image, null, false, 0, 0, 0, w, h, stretch != null, s[0], s[1], s[2], s[3], true, kind, false, false,
				false, 0f, 0, false, false);
	}
}
