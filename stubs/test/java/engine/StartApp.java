package engine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.app.mobile.App;

import devices.AndroidKeyStoreStandIn;
import devices.ContactsProviderStandIn;
import devices.SmsMmsProviderStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start (not a test: the default test run leaves it out). Launches App the way Android would, inside
 * Robolectric, with the engine stand-in; runs the loader and UI threads until the main view (or the error dialog)
 * is shown; prints the windows' view trees and the engine calls recorded; saves target/start.png.
 * Run with -Dengine.loadLibs=false to see the failed library load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Launches App afresh (with the intent, if any) with the engine stand-in, its library load answering
	 * {@code loadLibs}, and lets the loader thread and the UI thread run until the engine's content is shown or a
	 * dialog opens (20 s at most).
	 */
	public static ActivityController<App> launch(Intent intent, boolean loadLibs) throws InterruptedException {
		App.sActivity = null;
		Engine.reset();
		Engine.loadLibs = loadLibs;
		// The device's shared storage, which Robolectric leaves out.
		ShadowEnvironment.addExternalDir("sdcard");
		ActivityController<App> controller = Robolectric.buildActivity(App.class, intent).setup();
		long end = System.currentTimeMillis() + 20000;
		while (controller.get().appView == null && ShadowDialog.getLatestDialog() == null
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void start() throws Exception {
		// The device stand-ins that Robolectric lacks: the key store, the contacts and the SMS/MMS providers.
		AndroidKeyStoreStandIn.install();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SmsMmsProviderStandIn.class, "sms");
		Robolectric.setupContentProvider(SmsMmsProviderStandIn.class, "mms");
		launch(null, !"false".equals(System.getProperty("engine.loadLibs")));
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = 0; i < windows.size(); i++) {
			System.out.println("== window " + (i + 1) + " of " + windows.size() + ":");
			print(windows.get(i), "  ");
		}
		System.out.println("== engine calls:");
		for (String call : Engine.calls)
			System.out.println("  " + call);
		File png = new File(System.getProperty("start.png", "target/start.png"));
		screenshot(png);
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	/** Saves what the screen shows (every window, the activity's first, popups and dialogs above it) as a PNG. */
	public static void screenshot(File png) throws IOException {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		View screen = windows.get(0);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect frame = new Rect();
		for (View window : windows) {
			// Placed as the window manager places it: by its gravity and offsets.
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
			Gravity.apply(params.gravity, window.getWidth(), window.getHeight(),
					new Rect(0, 0, screen.getWidth(), screen.getHeight()), params.x, params.y, frame);
			canvas.save();
			canvas.translate(frame.left, frame.top);
			window.draw(canvas);
			canvas.restore();
		}
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
				.append(view.getWidth()).append('x').append(view.getHeight()).append(']');
		if (view.getVisibility() != View.VISIBLE)
			line.append(" hidden");
		if (view instanceof TextView)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), indent + "  ");
		}
	}
}
