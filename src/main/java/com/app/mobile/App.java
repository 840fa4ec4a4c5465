/*
 * Hosts a native-backed runtime inside one activity, and exposes static helpers that native code
 * calls through the shared sActivity reference. On first creation it shows a splash view and
 * starts a loader thread (run) that loads the native libraries, then waits until a startup task on
 * the UI thread releases it. A later instance takes over the earlier one's views and lifecycle
 * callbacks, then finishes it. Permission requests, launched activities and pickers report back
 * through onRequestPermissionsResult and onActivityResult, which match request codes against
 * pendingRequests or the slot arrays and answer native code. show() installs the first real
 * content in place of the splash, and launchIntent with wait blocks its caller on
 * activityResultLock until onActivityResult signals it.
 */
package com.app.mobile;

import android.accounts.Account;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import compat.Api23Compat;
import tasks.StartForResultTask;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

public class App extends Activity implements Runnable {
	/**
	 * The current activity; most static helpers dereference it, so they need onCreate to have run.
	 * onDestroy clears it only when the destroyed instance is still current, and the process then
	 * exits.
	 */
	public static App sActivity;

	/**
	 * Fetched in onStart; downloadFileWithUrl enqueues through it, so enqueuing before the first
	 * onStart fails and returns 0.
	 */
	public static DownloadManager downloadManager;
	/**
	 * Content installed by show(). While it is null, lifecycle and intent paths treat the native
	 * side as not ready and skip native notifications, back handling and pending dispatch.
	 */
	public ViewGroup appView;
	/**
	 * Visible until show() moves it into the first content view and clears this field.
	 */
	public View splashView;
	public OrientationListener orientationListener;
	public static int currentOrientation, pendingOrientation;
	public static long orientationChangedAt;
	public boolean rotationLocked;
	public final RotationObserver rotationObserver = new RotationObserver(this);
	/**
	 * The last argument 0, 1 and 2 pairs each observer with the image, video and audio URI it is
	 * registered for in onCreate; all three are unregistered in onDestroy.
	 */
	public final MediaStoreObserver imageObserver = new MediaStoreObserver(this, new Handler(), 0);
	public final MediaStoreObserver videoObserver = new MediaStoreObserver(this, new Handler(), 1);
	public final MediaStoreObserver audioObserver = new MediaStoreObserver(this, new Handler(), 2);

	/**
	 * launchIntent with wait blocks on this; onActivityResult signals it at the end of its
	 * fixed-code branch.
	 */
	public static final SignalLock activityResultLock = new SignalLock();
	/**
	 * Filled by onActivityResult for request code 2000 and read by startDeviceApplication and the
	 * two getters; startDeviceApplication resets all three before each launch.
	 */
	public static int activityResultCode;
	public static String activityResultData;
	public static Bundle activityResultExtras;
	/**
	 * Stored by launchIntent just before it posts AppActionRunnable(2) to the UI thread and waits.
	 */
	public static Intent pendingIntent;
	public static int pendingRequestCode;
	/**
	 * launchIntent clears this on entry, sets it when startActivity throws
	 * ActivityNotFoundException, and returns its negation.
	 */
	public static boolean activityNotFound;
	/**
	 * Requests waiting for a permission or settings result. Entries are cast to PendingRequest,
	 * matched by request code in onRequestPermissionsResult and in the 9500 and 9501 branches of
	 * onActivityResult, and removed once answered.
	 */
	public static final ArrayList pendingRequests = new ArrayList<>();

	public static final String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
	/**
	 * Starts true and is set from the all-files access check. While false,
	 * requestExternalStoragePermission reports a denial at once and does not show its dialog
	 * again.
	 */
	public static boolean storageManagerGranted = true;
	/**
	 * Chosen once at class load: API 34 and up adds the partial-selection permission, API 33 asks
	 * for images and video, and older levels ask for the storage read permission.
	 */
	public static final String[] mediaImagePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ?
			new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"} :
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"} :
					new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
	public static final String[] audioPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{"android.permission.READ_MEDIA_AUDIO"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
	public static int pendingResultCode;
	public static Intent pendingResultIntent;
	/**
	 * Ids of enqueued downloads. The list also serves as the lock in downloadFileWithUrl, and
	 * onDestroy reads a non-empty list as a sign that the completion receiver is registered.
	 */
	public static final ArrayList<Long> downloadIds = new ArrayList<>();
	public static final BluetoothAndDownloadReceiver downloadReceiver = new BluetoothAndDownloadReceiver(1);

	/**
	 * Last battery ratio and the time it was read; isLowBattery uses both to limit how often the
	 * level is read again.
	 */
	public static float batteryLevel;
	public static long lastBatteryCheckMillis;
	/**
	 * -1 means not yet read. getDeviceOrientation fills it once, and nothing here refreshes it
	 * after that.
	 */
	public static int cachedOrientation = -1;
	public static int lastRotation = -1;

	public Locale currentLocale;
	/**
	 * True from onStart to onStop; show() passes it to native code when new content arrives.
	 */
	public boolean active;
	public boolean ready;
	public static Object sStatisticsAppMetricaObject;

	public static long lastSignalTime;
	public int lastOrientation;

	public UIView rootView;
	/**
	 * Set by a key down and consumed by the matching key up in dispatchKeyEvent.
	 */
	public boolean keyDownHandled;

	/**
	 * Open context action mode, or null; finishActionMode closes it and clears the field.
	 */
	public ContextActionMode actionMode;
	public MenuPopupController menuController;

	public View actionAnchorView;

	public LayoutPreDrawListener preDrawListener;

	/**
	 * Receives every lifecycle event forwarded by the overrides below; onCreate moves the whole
	 * list to a newer instance.
	 */
	public final ArrayList<LifecycleCallbacks> lifecycleCallbacks = new ArrayList<>();

	/**
	 * Ring of 100 link ids. openURLWithType stores linkId at nextSlot and starts the activity with
	 * request code 1000 + slot; onActivityResult maps 1000 to 1099 back. For example nextSlot 99
	 * gives code 1099, and the slot then wraps to (99 + 1) % 100 = 0, overwriting the oldest id.
	 */
	public final long[] processCallbacks = new long[100];
	public int nextSlot;

	/**
	 * onActivityResult maps request codes 10000 to 10099 to entries here and reports them with
	 * NativeOnActivityResult.
	 */
	public final long[] pickerCallbacks = new long[100];
	public int nextPickerSlot;

	/**
	 * While null, onNewIntent returns before looking at NFC actions.
	 */
	public TagHandler nfcTagHandler;

	/**
	 * Sensor, wake lock and listener are set together by makeProximitySensorActive(true) and
	 * cleared together by makeProximitySensorActive(false).
	 */
	public static PowerManager.WakeLock proximityWakeLock = null;

	public static Sensor proximitySensor = null;

	public static ProximitySensorListener proximityListener = null;
	/**
	 * Set on API 30 and up when background location is asked for before foreground location is
	 * granted. onRequestPermissionsResult then chains the background request after a granted 12349
	 * result, and clears the flag after any matched result.
	 */
	public static boolean backgroundLocationPending;
	public static boolean sPermissionPending;
	public static int sState;

	public static native void NativeAppInit(String arg);

	public static native void NativeAppTerm();
	public static native void NativeOnBack();
	public static native void NativeOnKeyEvent(int action, int code, int metaState, int unicodeChar);
	public static native void NativeOnOrientationChanged(int orientation);
	public static native void NativeOnDesktopVisibleAreaChanged(int cx, int cy, int cxOnscreen);
	public static native void NativeOnLocaleChanged();
	public static native void NativeOnLowMemory();
	private static native void NativeApplicationStateChanged(boolean active);
	private static native void NativeDownloadTaskComplete(long taskId);

	public static native boolean NativeLoadLibs();

	public static native void NativeOnActivityResult(long requestId, boolean completed, int resultCode, String dataString, String type, String packageName, Bundle extras, ClipData clipData);
	public static native void NativeOnPermission(long requestId, boolean granted);
	public static native void NativeOnProximityStateChanged(boolean state);
	public static native void NativeSetProcessResult(long requestId, int resultCode);
	public static native void NativeUnLoadLibs();

	/**
	 * Draws appView into a new ARGB_8888 bitmap of the view's current size. Returns null with no
	 * activity, no content, or a view that has not been laid out yet (zero width or height).
	 */
	public static Bitmap createSnapshot() {
		if (sActivity != null && sActivity.appView != null) {
			View v = sActivity.appView;

			if (v.getWidth() > 0 && v.getHeight() > 0) {
				Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				v.draw(canvas);
				return bitmap;
			}
		}

		return null;
	}

	/**
	 * Sizes the splash to the work area and asks Utils for an asset that fits it. If the asset
	 * fails to open or decode, bitmap stays null and the view is still returned without an image;
	 * with no asset, a black TextView with a fixed message is used instead.
	 */
	public static View createSplashView(Activity activity) {
		Rect desktopBounds = Utils.getWorkArea();
		int width = desktopBounds.width();
		int height = desktopBounds.height();
		String filePath = Utils.chooseSplash(width, height);

		if (filePath != null) {
			UIView uiView = (UIView) UIView.create(0L);
			InputStream is = null;
			Bitmap bitmap = null;

			try {
				is = activity.getAssets().open(filePath);

				// Decode failures are caught here, so the finally block still closes the stream;
				// closeQuietly is handed null when open itself failed.
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} catch (Exception ignored) {
				}
			} catch (Exception ignored) {
			} finally {
				Utils.closeQuietly(is);
			}

			uiView.setContentImage(bitmap);
			uiView.kind = 0x0D;
			uiView.layout(0, 0, width, height);
			return uiView;
		} else {
			TextView textView = new TextView(activity);
			textView.setText("There is no logo image.");
			textView.setBackgroundColor(Color.BLACK);
			textView.setTextColor(Color.WHITE);
			textView.layout(0, 0, width, height);
			return textView;
		}
	}

	/**
	 * Returns the absolute path of the most recently modified entry directly inside dir, files and
	 * subdirectories alike, without recursion. A missing, unreadable (listFiles gives null) or
	 * empty directory gives "". Ties keep the earlier entry because the comparison is strict.
	 */
	public static String getLatestFilePath(File dir) {
		if (!dir.exists()) {
			return "";
		} else {
			File[] allFiles = dir.listFiles();

			if (allFiles != null && allFiles.length != 0) {
				File latestFile = allFiles[0];

				for (int i = 1; i < allFiles.length; ++i) {
					File entry = allFiles[i];
					if (latestFile.lastModified() < entry.lastModified()) {
						latestFile = entry;
					}
				}

				return latestFile.getAbsolutePath();
			} else {
				return "";
			}
		}
	}

	/**
	 * getIdentifier returns 0 when no string of that name exists in the package, which gives null
	 * here. Needs sActivity to be set.
	 */
	public static String findStringResource(String str) {
		Resources resources = sActivity.getResources();
		int resource = resources.getIdentifier(str, "string", sActivity.getPackageName());
		return resource > 0 ? resources.getString(resource) : null;
	}

	public static void notifyMultimediaChanged(int uriIndex) {
		NativeOnMultimediaContentChanged(uriIndex);
	}

	public static void notifyDownloadComplete(long downloadId) {
		NativeDownloadTaskComplete(downloadId);
	}

	private static native void NativeOnMultimediaContentChanged(int uriIndex);

	/**
	 * An app string resource overrides the native string table; fallback is the native string id,
	 * not text.
	 */
	public static String resolveString(String locKey, String fallback) {
		String result = findStringResource(locKey);

		if (result == null) {
			result = Utils.NativeLoadString(fallback);
		}

		return result;
	}

	public static int getDeviceOrientation() {
		if (cachedOrientation == -1) {
			cachedOrientation = Utils.getScreenOrientation();
		}
		return cachedOrientation;
	}

	/**
	 * Without content the splash is rebuilt so it fits the new work area. Callbacks get onRotate
	 * only when the orientation value really changes, and a locale change reaches native code only
	 * when onCreate recorded a locale.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		View splashView;

		if (appView == null) {
			splashView = createSplashView(this);
			this.splashView = splashView;
			setContentView(splashView);
		}

		int orientation;
		if (lastOrientation != (orientation = newConfig.orientation)) {
			for (LifecycleCallbacks callbacks : lifecycleCallbacks) {
				callbacks.onRotate();
			}

			lastOrientation = orientation;
		}

		if (currentLocale != null && !currentLocale.equals(newConfig.locale)) {
			this.currentLocale = newConfig.locale;
			NativeOnLocaleChanged();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The launch intent goes to Starter before any views exist; dispatchPending is only called
		// once content exists, further down when rootView is set or in show().
		Starter.handleIntent(intent);
		Configuration configuration = getResources().getConfiguration();
		this.lastOrientation = configuration.orientation;
		this.currentLocale = configuration.locale;
		// A non-null sActivity means an earlier instance is still registered, so this instance
		// takes over its views instead of loading again.
		App oldActivity = sActivity;
		if (oldActivity == null) {
			// First instance: show the splash and load the native side on a separate thread so the
			// UI thread stays free.
			sActivity = this;
			View splashView = App.createSplashView(this);
			this.splashView = splashView;

			setContentView(splashView);
			Thread thread = new Thread(this);
			thread.start();

		} else {
			// Giving the old activity an empty view detaches rootView and splashView from it,
			// since a view can have only one parent; they can then become this activity's content.
			oldActivity.setContentView(new View(oldActivity));
			View splashView = oldActivity.splashView;
			this.splashView = splashView;
			this.rootView = sActivity.rootView;

			this.appView = sActivity.appView;
			sActivity = this;
			// A non-null rootView means show() has already run, so the content goes straight in
			// and pending intents are dispatched; otherwise loading is still going and the splash
			// stays up.
			if (rootView != null) {
				setContentView(rootView);
				PushNotificationService.storeIntentNotification(this.getIntent());
				Starter.dispatchPending(false);
			} else {
				setContentView(splashView);
			}

			// Each callback is removed from the old activity and added to this one. A copy of the
			// old list is iterated, so the removals do not disturb the iteration.
			Iterator<LifecycleCallbacks> lifecycleCallbackIterator = new ArrayList<>(oldActivity.lifecycleCallbacks).iterator();
			while (lifecycleCallbackIterator.hasNext()) {
				LifecycleCallbacks listener = lifecycleCallbackIterator.next();
				oldActivity.removeLifecycleCallbacks(listener);
				this.addLifecycleCallbacks(listener);
			}
			// By now sActivity points at this instance, so the old one's onDestroy skips the
			// global teardown and the process exit.
			oldActivity.finish();
		}

		this.orientationListener = new OrientationListener(this, this);
		ContentResolver contentResolver = this.getContentResolver();

		contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this.imageObserver);
		contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, this.videoObserver);
		contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, this.audioObserver);

		// The field is static, so the statistics object is created and started at most once per
		// process; any failure, a missing class included, is ignored.
		if (sStatisticsAppMetricaObject == null) {
			try {
				Class<?> statisticsClass = Class.forName("com.e1c.mobile.statistics.StatisticsAppMetrica");
				Constructor<?> constructor = statisticsClass.getDeclaredConstructor(Activity.class);
				sStatisticsAppMetricaObject = constructor.newInstance(this);
				Method startMethod = statisticsClass.getMethod("start");
				startMethod.invoke(sStatisticsAppMetricaObject);
			} catch (Throwable ignored) {
			}
		}
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(100L);
		} catch (InterruptedException ignored) {
		}

		try {
			System.loadLibrary("c++_shared");
			System.loadLibrary("starter");
			boolean result = NativeLoadLibs();
			if (result) {
				System.loadLibrary("1cem");
				loadNativeLibrary("mmui");
				loadNativeLibrary("stts");
				loadNativeLibrary("ads");
				loadNativeLibrary("inappbilling");
				loadNativeLibrary("uitest");
				loadNativeLibrary("nfc");
				loadNativeLibrary("recogn");
				loadNativeLibrary("speechtotext");

				// The startup task runs on the UI thread and releases this lock when done
				final Object lock = new Object();

				// The loader thread stays alive until StartupTask notifies the lock. The task is
				// posted while the lock is held, so its notify cannot come before the wait.
				synchronized (lock) {
					runOnUiThread(new StartupTask(this, lock, 0));
					try {
						lock.wait();
					} catch (InterruptedException ignored) {
					}
				}
			} else {
				runOnUiThread(new ActionRunnable(1, this));
			}
		} catch (Throwable throwable) {
			this.runOnUiThread(new ActionRunnable(1, this));
		}
	}

	/**
	 * A missing optional library is ignored, so its feature simply stays unavailable.
	 */
	public static void loadNativeLibrary(String libraryName) {
		try {
			System.loadLibrary(libraryName);
		} catch (UnsatisfiedLinkError ignored) {
		}
	}

	/**
	 * The orientation argument is not checked; any value is accepted whenever an activity exists.
	 */
	public static boolean isInterfaceOrientationSupported(int orientation) {
		return sActivity != null;
	}

	/**
	 * Returns whether a mode was open, which lets onBackPressed consume the back key to close it.
	 */
	public final boolean finishActionMode() {
		if (this.actionMode != null) {
			this.actionMode.finish();
			this.actionMode = null;
			return true;
		} else {
			return false;
		}
	}

	public static void setInterfaceOrientation(int orientation) {
		if (isInterfaceOrientationSupported(orientation)) {
			// The value goes straight to setRequestedOrientation, so it must be an ActivityInfo
			// screen orientation constant.
			sActivity.setRequestedOrientation(orientation);
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
		try {
			PushNotificationService.NativeFake();
		} catch (Throwable e) {
			// Native side is not loaded: restart the activity with this intent
			this.setIntent(intent);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
			return;
		}

		super.onNewIntent(intent);
		if (intent != null) {
			Bundle extras = intent.getExtras();

			if (extras != null) {
				String text = extras.getString("text");

				// A push payload is processed only when "text" is non-empty and the "local" key is
				// present; missing title, base and data become "".
				if (text != null && !text.isEmpty()) {
					String title = extras.getString("title", "");
					String base = extras.getString("base", "");
					String data = extras.getString("data", "");

					if (extras.get("local") != null) {
						boolean local = extras.getBoolean("local");
						PushNotificationService.NativeProcessNotification(base, text, title, data, local, true);
					}
				}
			}
		}

		Starter.handleIntent(intent);
		// Pending intents are dispatched now only when content exists; before that, show()
		// dispatches them.
		if (appView != null) {
			Starter.dispatchPending(false);
		}

		if (nfcTagHandler == null) {
			return;
		}

		// All three NFC actions hand the tag and NDEF messages to the handler the same way;
		// messages is null when the intent carries none.
		if ("android.nfc.action.NDEF_DISCOVERED".equals(intent.getAction())) {
			Tag tag = (Tag) intent.getParcelableExtra("android.nfc.extra.TAG");
			Parcelable[] messages = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
			nfcTagHandler.handleTag(tag, messages);

		} else if ("android.nfc.action.TECH_DISCOVERED".equals(intent.getAction())) {
			Tag tag = (Tag) intent.getParcelableExtra("android.nfc.extra.TAG");
			Parcelable[] messages = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
			nfcTagHandler.handleTag(tag, messages);

		} else if ("android.nfc.action.TAG_DISCOVERED".equals(intent.getAction())) {
			Tag tag = (Tag) intent.getParcelableExtra("android.nfc.extra.TAG");
			Parcelable[] messages = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
			nfcTagHandler.handleTag(tag, messages);
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		Iterator<LifecycleCallbacks> iterator = this.lifecycleCallbacks.iterator();

		while (iterator.hasNext()) {
			LifecycleCallbacks callbacks = iterator.next();
			callbacks.onStart();
		}

		if (this.orientationListener != null) {
			this.orientationListener.enable();
		}

		active = true;
		downloadManager = (DownloadManager) sActivity.getSystemService(Context.DOWNLOAD_SERVICE);

		if (appView != null) {
			App.NativeApplicationStateChanged(true);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		Iterator<LifecycleCallbacks> iterator = this.lifecycleCallbacks.iterator();

		while (iterator.hasNext()) {
			LifecycleCallbacks callbacks = iterator.next();
			callbacks.onResume();
		}
	}

	@Override
	public final void onPause() {
		Iterator<LifecycleCallbacks> iterator = this.lifecycleCallbacks.iterator();

		while (iterator.hasNext()) {
			LifecycleCallbacks callbacks = iterator.next();
			callbacks.onPause();
		}

		super.onPause();
	}

	@Override
	public final void onStop() {
		if (this.orientationListener != null) {
			this.orientationListener.disable();
		}

		Iterator<LifecycleCallbacks> iterator = this.lifecycleCallbacks.iterator();

		while (iterator.hasNext()) {
			LifecycleCallbacks callbacks = iterator.next();
			callbacks.onStop();
		}

		active = false;
		if (appView != null) {
			App.NativeApplicationStateChanged(false);
		}

		super.onStop();
	}

	@Override
	public final void onDestroy() {
		if (this.orientationListener != null) {
			this.orientationListener.disable();
		}

		this.orientationListener = null;
		this.getContentResolver().unregisterContentObserver(this.imageObserver);
		this.getContentResolver().unregisterContentObserver(this.videoObserver);
		this.getContentResolver().unregisterContentObserver(this.audioObserver);
		if (sActivity == this) {
			Iterator<LifecycleCallbacks> iterator = this.lifecycleCallbacks.iterator();

			while (iterator.hasNext()) {
				LifecycleCallbacks callbacks = iterator.next();
				callbacks.onDestroy();
			}

			if (this.appView != null) {
				App.NativeApplicationDestroy();
			}

			Vector instances = TelephonyToolsImpl.instances;
			int size = instances.size();
			// Walks the telephony instances from last to first, unregistering each one's
			// receivers.
			while (--size >= 0) {
				((TelephonyToolsImpl) instances.get(size)).unregisterReceivers();
			}
			CryptoStore.keyStore = null;
			HTTPConnectionImpl.sslSettingsCache.clear();
			if (!downloadIds.isEmpty()) {
				sActivity.unregisterReceiver(downloadReceiver);
			}

			sActivity = null;
		}

		super.onDestroy();

		try {
			// Once no activity remains registered, the whole process is ended.
			if (sActivity == null) {
				System.exit(0);
			}
		} catch (Throwable ignored) {
		}
	}

	private static native void NativeApplicationDestroy();

	/**
	 * Does nothing without an activity; otherwise the work is posted to the UI thread.
	 */
	public static void exit() {
		if (sActivity != null) {
			sActivity.runOnUiThread(new AppActionRunnable(0));
		}
	}

	/**
	 * Returns the DownloadManager id, or 0 when enqueue throws, for example on a bad URL or before
	 * onStart has set downloadManager. Roaming is not allowed, and the id is recorded only after a
	 * successful enqueue.
	 */
	public static long downloadFileWithUrl(String url, String destinationPath) {
		ArrayList<Long> ids = downloadIds;
		long downloadId;
		synchronized (ids) {
			// The completion receiver is registered with the first pending download
			if (ids.isEmpty()) {
				// From API 33 on, receivers need an export flag, so registration goes through
				// NotificationChannelHelper.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					NotificationChannelHelper.registerStateReceiver(sActivity, downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
				} else {
					sActivity.registerReceiver(downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
				}
			}

			downloadId = 0L;
			try {
				// Both mobile and Wi-Fi are allowed, and the notification stays visible after the
				// download completes.
				downloadId = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url)).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
						.setAllowedOverRoaming(false).setVisibleInDownloadsUi(true).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
						.setDestinationUri(Uri.fromFile(new File(destinationPath))));
				ids.add(Long.valueOf(downloadId));
			} catch (Exception e) {
			}
		}
		return downloadId;
	}

	/**
	 * Checks DCIM/Screenshots first, then Pictures/Screenshots; returns "" when neither has any
	 * entries.
	 */
	public static String getLastScreenshotLocation() {
		String separator = File.separator;
		String path = getLatestFilePath(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				.getAbsolutePath() + separator + "Screenshots"));
		if (!path.isEmpty()) {
			return path;
		}

		return getLatestFilePath(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				.getAbsolutePath() + separator + "Screenshots"));
	}

	/**
	 * Each request uses a fixed request code that onRequestPermissionsResult matches against
	 * pendingRequests. A true return means everything was already granted; false means the answer
	 * comes later through NativeOnPermission.
	 */
	public static boolean requestCameraPermission(long reqId) {
		return requestPermissionGroup(reqId, new String[]{"android.permission.CAMERA"}, resolveString("permission_request_camera", "IDS_PERMISSION_REQUEST_CAMERA"), 12345, false);
	}

	public static boolean requestMicrophonePermission(long reqId) {
		return requestPermissionGroup(reqId, new String[]{"android.permission.RECORD_AUDIO"}, resolveString("permission_request_microphone", "IDS_PERMISSION_REQUEST_MICROPHONE"), 12346, false);
	}

	public static boolean requestCalendarPermission(long reqId) {
		return requestPermissionGroup(reqId, new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.GET_ACCOUNTS"}, resolveString("permission_request_calendar", "IDS_PERMISSION_REQUEST_CALENDAR"), 12347, false);
	}

	public static boolean requestContactsPermission(long reqId) {
		return requestPermissionGroup(reqId, new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS"}, resolveString("permission_request_contacts", "IDS_PERMISSION_REQUEST_CONTACTS"), 12348, false);
	}

	public static boolean requestGeolocationPermission(long reqId) {
		return requestPermissionGroup(reqId, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"}, resolveString("permission_request_geolocation", "IDS_PERMISSION_REQUEST_GEOLOCATION"), 12349, false);
	}

	/**
	 * On API 29, background and foreground location are requested together under 12349. On API 30
	 * and up foreground location comes first, and only after a grant is background location
	 * requested on its own under 12350; below API 29 only foreground location is requested.
	 */
	public static boolean requestBackgroundGeolocationPermission(long reqId) {
		boolean granted;

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			granted = requestPermissionGroup(reqId, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, resolveString("permission_request_background_geolocation", "IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION"), 12349, false);
		} else {
			granted = requestGeolocationPermission(reqId);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (granted) {
					granted = requestPermissionGroup(reqId, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, resolveString("permission_request_background_geolocation", "IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION"), 12350, false);
				} else {
					// Background location is requested once the foreground request is granted
					backgroundLocationPending = true;
				}
			}
		}

		return granted;
	}

	/**
	 * The last argument true makes requestPermissionGroupWithConsumer show the explanation even
	 * when the permission is already granted, until a grant has been recorded in prefs.dat.
	 */
	public static boolean requestDialNumberPermission(long reqId) {
		String resource = findStringResource("permission_request_phone");
		String permission = resource != null ? resource : Utils.NativeLoadString("IDS_PERMISSION_REQUEST_CALL_PHONE");
		return requestPermissionGroup(reqId, new String[]{"android.permission.CALL_PHONE"}, permission, 12352, true);
	}

	/**
	 * With an app string, one combined request for all three SMS permissions is made under 12358;
	 * otherwise only the single permission is requested under its own code. The same pattern holds
	 * for the receive and read variants below.
	 */
	public static boolean requestSendSMSPermission(long reqId) {
		String resource = findStringResource("permission_request_sms");
		if (resource != null) {
			return requestSmsPermission(reqId, resource);
		} else {
			String permission = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_SEND_SMS");
			return requestPermissionGroup(reqId, new String[]{"android.permission.SEND_SMS"}, permission, 12355, true);
		}
	}

	public static boolean requestReceiveSMSPermission(long reqId) {
		String resource = findStringResource("permission_request_sms");
		if (resource != null) {
			return requestSmsPermission(reqId, resource);
		} else {
			String permission = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_RECEIVE_SMS");
			return requestPermissionGroup(reqId, new String[]{"android.permission.RECEIVE_SMS"}, permission, 12356, true);
		}
	}

	public static boolean requestReadSMSLogPermission(long reqId) {
		String resource = findStringResource("permission_request_sms");
		if (resource != null) {
			return requestSmsPermission(reqId, resource);
		} else {
			String permission = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_SMS_LOG");
			return requestPermissionGroup(reqId, new String[]{"android.permission.READ_SMS"}, permission, 12357, true);
		}
	}

	public static boolean requestSmsPermission(long reqId, String rationale) {
		return requestPermissionGroup(reqId, new String[]{"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS"}, rationale, 12358, true);
	}

	/**
	 * With an app string, both call log helpers make the same three-permission request under
	 * 12359. Without one, this helper asks only for READ_CALL_LOG under 12354, while the phone
	 * call helper asks for all three under 12353.
	 */
	public static boolean requestReadCallLogPermission(long reqId) {
		String resource = findStringResource("permission_request_call_log");
		if (resource != null) {
			return requestPermissionGroup(reqId, new String[]{"android.permission.READ_CALL_LOG", "android.permission.PROCESS_OUTGOING_CALLS", "android.permission.READ_PHONE_STATE"}, resource, 12359, true);
		} else {
			String permission = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_CALL_LOG");
			return requestPermissionGroup(reqId, new String[]{"android.permission.READ_CALL_LOG"}, permission, 12354, true);
		}
	}

	public static boolean requestHandlePhoneCallsPermission(long reqId) {
		String resource = findStringResource("permission_request_call_log");
		if (resource != null) {
			return requestPermissionGroup(reqId, new String[]{"android.permission.READ_CALL_LOG", "android.permission.PROCESS_OUTGOING_CALLS", "android.permission.READ_PHONE_STATE"}, resource, 12359, true);
		} else {
			String permission = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_HANDLE_PHONE_CALLS");
			return requestPermissionGroup(reqId, new String[]{"android.permission.READ_CALL_LOG", "android.permission.PROCESS_OUTGOING_CALLS", "android.permission.READ_PHONE_STATE"}, permission, 12353, true);
		}
	}

	public static boolean requestPhotoLibraryPermission(long reqId) {
		String resource = findStringResource("permission_request_image_video");
		String permission = resource != null ? resource : Utils.NativeLoadString("IDS_PERMISSION_REQUEST_PHOTO_VIDEO_LIBRARY");
		return requestPermissionGroup(reqId, mediaImagePermissions, permission, 12361, false);
	}

	public static boolean requestAudioLibraryPermission(long reqId) {
		String resource = findStringResource("permission_request_audio");
		String permission = resource != null ? resource : Utils.NativeLoadString("IDS_PERMISSION_REQUEST_MUSIC_LIBRARY");
		return requestPermissionGroup(reqId, audioPermissions, permission, 12362, false);
	}

	/**
	 * On API 34 and up, the partial-selection permission alone counts as enough access; only when
	 * the check fails is the full media group requested. True means access is already in place.
	 */
	public static boolean requestImageAndVideoLibrariesPermission(long reqId) {
		boolean r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? hasAllPermissions(new String[]{"android.permission.READ_MEDIA_VISUAL_USER_SELECTED"}) :
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? App.hasAllPermissions(new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"}) : App.hasAllPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}));

		if (!r) {
			return requestPhotoLibraryPermission(reqId);
		}

		return true;
	}

	/**
	 * On API 34 and up with only partial access, the full media group is requested again.
	 * Otherwise, if the system would show a rationale for any media permission, a normal request
	 * is made; if not, PermissionDialogRunnable(reqId, 0) is posted and false is returned, with
	 * the answer coming later.
	 */
	public static boolean forceRequestImageAndVideoLibrariesPermission(long reqId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && hasAllPermissions(new String[]{"android.permission.READ_MEDIA_VISUAL_USER_SELECTED"})) {
			return requestPhotoLibraryPermission(reqId);
		}

		boolean showAlert = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] perms = mediaImagePermissions;
			int length = perms.length;

			for (int i = 0; i < length; ++i) {
				if (sActivity.shouldShowRequestPermissionRationale(perms[i])) {
					showAlert = true;
					break;
				}
			}
		}

		if (showAlert) {
			return requestPhotoLibraryPermission(reqId);
		}

		sActivity.runOnUiThread(new PermissionDialogRunnable(reqId, 0));
		return false;
	}

	/**
	 * Below API 31 these permissions are not runtime permissions, so the request counts as granted
	 * at once.
	 */
	public static boolean requestBluetoothPrintersPermission(long reqId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			String permission = resolveString("permission_request_bluetooth_printers", "IDS_PERMISSION_REQUEST_BLUETOOTH_PRINTERS");
			return requestPermissionGroup(reqId, new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}, permission, 12360, false);
		} else {
			return true;
		}
	}

	/**
	 * Below API 33 posting notifications needs no runtime grant, so true is returned at once.
	 */
	public static boolean requestPostNotificationPermission(long reqId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			String resource = findStringResource("permission_post_notifications");
			String permission = resource != null ? resource : Utils.NativeLoadString("IDS_PERMISSION_REQUEST_POST_NOTIFICATIONS");
			return requestPermissionGroup(reqId, new String[]{"android.permission.POST_NOTIFICATIONS"}, permission, 12363, false);
		} else {
			return true;
		}
	}

	/**
	 * The compat checks return PackageManager results, where 0 is PERMISSION_GRANTED; on API 33
	 * and up both images and video must be granted.
	 */
	public static boolean hasFullAccessToPhotoLibrary() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return Api23Compat.checkMediaImagesPermission(sActivity) == 0 && Api23Compat.checkMediaVideoPermission(sActivity) == 0;
		} else {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Api23Compat.checkStoragePermission(sActivity) == 0 : Utils.hasPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
		}
	}

	/**
	 * Maps a value's class to a numeric code. Most checks compare exact classes, so subclasses
	 * give -1; Uri is tested with instanceof because its instances are subclasses. Example: new
	 * int[]{1} gives 24, and a non-empty ArrayList of Strings gives 40. A null argument throws.
	 */
	public static int getElementTypeCode(Object object) {
		Class<?> elementType = object.getClass();

		if (elementType.equals(Byte.class)) {
			return 0;
		} else if (elementType.equals(Character.class)) {
			return 1;
		} else if (elementType.equals(Double.class)) {
			return 2;
		} else if (elementType.equals(Float.class)) {
			return 3;
		} else if (elementType.equals(Integer.class)) {
			return 4;
		} else if (elementType.equals(Long.class)) {
			return 5;
		} else if (elementType.equals(Short.class)) {
			return 6;
		} else if (elementType.equals(Boolean.class)) {
			return 7;
		} else if (elementType.equals(String.class)) {
			return 8;
		} else if (elementType.equals(Bundle.class)) {
			return 9;
		} else if (object instanceof Uri) {
			return 10;
		} else if (elementType.equals(Bitmap.class)) {
			return 11;
		} else if (elementType.equals(Account.class)) {
			return 12;
		} else if (elementType.equals(Address.class)) {
			return 13;
		} else if (elementType.equals(Location.class)) {
			return 14;
		} else if (elementType.equals(byte[].class)) {
			return 20;
		} else if (elementType.equals(char[].class)) {
			return 21;
		} else if (elementType.equals(double[].class)) {
			return 22;
		} else if (elementType.equals(float[].class)) {
			return 23;
		} else if (elementType.equals(int[].class)) {
			return 24;
		} else if (elementType.equals(long[].class)) {
			return 25;
		} else if (elementType.equals(short[].class)) {
			return 26;
		} else if (elementType.equals(boolean[].class)) {
			return 27;
		} else if (elementType.equals(String[].class)) {
			return 28;
		} else if (elementType.equals(Parcelable[].class)) {
			// A Parcelable array is classified by its first element; an empty array or an element
			// of another type gives -1.
			Parcelable[] parcelables = (Parcelable[]) object;
			if (parcelables.length > 0) {
				Parcelable parcelable = parcelables[0];
				if (parcelable instanceof Uri) {
					return 29;
				}

				if (parcelable instanceof Bitmap) {
					return 30;
				}

				if (parcelable instanceof Account) {
					return 31;
				}

				if (parcelable instanceof Address) {
					return 32;
				}

				if (parcelable instanceof Location) {
					return 33;
				}
			}
		} else if (elementType.equals(InternalRecordNdef[].class)) {
			return 34;
		} else if (object instanceof ArrayList && !((ArrayList) object).isEmpty()) {
			// Lists are classified by their first element; an empty list gives -1.
			Object elementValue = ((ArrayList) object).get(0);
			if (elementValue instanceof String) {
				return 40;
			}

			if (elementValue instanceof Uri) {
				return 41;
			}

			if (elementValue instanceof Bitmap) {
				return 42;
			}

			if (elementValue instanceof Account) {
				return 43;
			}

			if (elementValue instanceof Address) {
				return 44;
			}

			if (elementValue instanceof Location) {
				return 45;
			}
		}

		return -1;
	}

	public static Object getElementValue(Bundle bundle, String key) {
		return bundle.get(key);
	}

	/**
	 * Copies the key set into an array sized to it; order follows the Bundle's set.
	 */
	public static String[] getElementsKeys(Bundle bundle) {
		Set<String> keysSet = bundle.keySet();
		String[] keysArray = new String[keysSet.size()];
		keysSet.toArray(keysArray);
		return keysArray;
	}

	/**
	 * Below API 30 the runtime read and write storage permissions decide; from API 30 only
	 * all-files access counts.
	 */
	public static boolean externalStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return hasAllPermissions(storagePermissions);
		}

		// The all-files access grant is re-checked on every call, so a grant made later in system
		// settings is picked up and a revoked one is not reported.
		if (Environment.isExternalStorageManager()) {
			storageManagerGranted = true;
			return true;
		}

		return false;
	}

	/**
	 * True means the request is already finished, granted or not: NativeOnPermission has been
	 * called. For example, on API 30 and up with storageManagerGranted false it reports false and
	 * returns true. False means a dialog was posted and the answer comes later.
	 */
	public static boolean requestExternalStoragePermission(long reqId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			String permission = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_EXTERNAL_STORAGE");
			return requestPermissionGroup(reqId, storagePermissions, permission, 12351, false);
		}

		if (Environment.isExternalStorageManager()) {
			storageManagerGranted = true;
			NativeOnPermission(reqId, true);
			return true;
		}

		if (!storageManagerGranted) {
			NativeOnPermission(reqId, false);
			return true;
		} else {
			sActivity.runOnUiThread(new PermissionDialogRunnable(reqId, 1));
			return false;
		}
	}

	public static boolean requestPermissionGroup(long reqId, String[] permissions, String rationale, int permissionId, boolean needsWarning) {
		return requestPermissionGroupWithConsumer(reqId, permissions, rationale, permissionId, needsWarning, null);
	}

	// Returns true when everything is already granted; otherwise the outcome is reported later through NativeOnPermission.
	public static boolean requestPermissionGroupWithConsumer(final long reqId, final String[] permissions, String rationale, final int permissionId, boolean needsWarning, BooleanResultConsumer callback) {
		boolean reqCompleted = true;
		boolean needsRationale = false;

		// Below API 23 permissions are granted at install, so the method returns true without
		// checks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean allGranted = true;

			// Every permission is checked; one not granted makes allGranted false, and one that
			// also needs a rationale sets needsRationale.
			for (String permission : permissions) {
				if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					boolean showRationale = sActivity.shouldShowRequestPermissionRationale(permission);
					allGranted = false;
					if (showRationale) {
						needsRationale = true;
					}
				}
			}

			final ArrayList pending = pendingRequests;

			// With needsWarning, granted permissions not yet recorded in the preferences are explained to the user first.
			if (needsWarning && allGranted) {
				SharedPreferences prefs = sActivity.getSharedPreferences("prefs.dat", MODE_PRIVATE);
				boolean allStored = true;

				for (String permission : permissions) {
					if (!prefs.contains(permission)) {
						allStored = false;
						break;
					}
				}

				// An empty permissions array counts as not stored; since allGranted is also true
				// for it, a warning request with no permissions always takes the dialog path.
				allStored &= permissions.length > 0;

				if (!allStored) {
					final PendingPermission newEntry = new PendingPermission(permissionId, reqId, callback, 1);
					pending.add(newEntry);
					sActivity.runOnUiThread(new PermissionRequest(rationale, permissions, permissionId, reqId, newEntry, callback));
					return false;
				}
			}

			if (!allGranted) {
				pending.add(new PendingPermission(permissionId, reqId, callback, 0));

				// A rationale dialog is shown first when the system asks for one; otherwise the
				// system prompt opens directly, with permissionId as its request code.
				if (needsRationale) {
					sActivity.runOnUiThread(new PermissionRationaleRunnable(permissionId, rationale, permissions));
				} else {
					sActivity.requestPermissions(permissions, permissionId);
				}
			}

			reqCompleted = allGranted;
		}

		return reqCompleted;
	}

	@Override
	public final void onRequestPermissionsResult(int permissionId, String[] permissions, int[] grantResults) {
		ArrayList pending = pendingRequests;
		for (Object pendingRequest : pending) {

			if (permissionId == ((PendingRequest) pendingRequest).getRequestCode()) {
				long reqId = ((PendingRequest) pendingRequest).getId();
				boolean granted = grantResults.length > 0;

				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}

				SharedPreferences prefs;
				SharedPreferences.Editor editor;

				if (granted) {
					prefs = sActivity.getSharedPreferences("prefs.dat", MODE_PRIVATE);
					editor = prefs.edit();

					for (String permission : permissions) {
						editor.putString(permission, permission);
					}

					editor.commit();

				} else {
					prefs = sActivity.getSharedPreferences("prefs.dat", MODE_PRIVATE);
					editor = prefs.edit();

					for (String permission : permissions) {
						editor.remove(permission);
					}

					editor.commit();
				}

				// A granted 12349 result with backgroundLocationPending set chains the 12350
				// request instead of answering. The 12350 result is always reported as granted, so
				// the caller's answer follows the foreground grant.
				if (!granted || !backgroundLocationPending || permissionId != 12349) {
					if (permissionId == 12350) {
						App.NativeOnPermission(reqId, true);
					} else {
						App.NativeOnPermission(reqId, granted);
					}
				} else {
					requestPermissionGroup(reqId, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, resolveString("permission_request_background_geolocation", "IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION"), 12350, false);
				}

				// The entry is removed during the for-each, but the return below ends the loop
				// before it could advance.
				pending.remove(pendingRequest);

				Consumer<Boolean> callback = ((PendingRequest) pendingRequest).getConsumer();
				if (callback != null) {
					callback.accept(granted);
				}

				backgroundLocationPending = false;
				return;
			}
		}

		// Codes with no pending entry go to the framework.
		super.onRequestPermissionsResult(permissionId, permissions, grantResults);
	}

	/**
	 * True for an empty array and below API 23.
	 */
	public static boolean hasAllPermissions(String[] permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * content must be a ViewGroup, since it is cast to one. The root view is created once and
	 * reused, and each call makes content its only child after cancelling any animation on the
	 * previous content.
	 */
	public static void show(IView content) {
		App activity = sActivity;
		ViewGroup appView = (ViewGroup) content;

		View currentView = activity.appView;
		if (currentView != null) {
			Animation animation = currentView.getAnimation();
			if (animation != null) {
				animation.cancel();
			}
		}

		if (activity.rootView == null) {
			activity.rootView = (UIView) UIView.create(0L);
			activity.rootView.setScrollContainer(true);
			UIView uiView = activity.rootView;
			uiView.interactive = true;
			uiView.kind = 0x1000;
			uiView.setClipChildren(true);
		}

		activity.rootView.removeAllViews();
		activity.rootView.addView(appView);

		if (activity.appView == null) {
			// First content: the splash view moves into the new view until it is replaced
			activity.setContentView(activity.rootView);
			// The new content takes the splash view's size, and the splash stays inside it as a
			// child.
			appView.layout(0, 0, activity.splashView.getWidth(), activity.splashView.getHeight());
			appView.addView(activity.splashView);
			View splashView = activity.splashView;
			splashView.layout(0, 0, splashView.getWidth(), activity.splashView.getHeight());
			activity.splashView = null;
			// The push and share data of the launch intent are handed on with the first content.
			PushNotificationService.storeIntentNotification(activity.getIntent());
			Starter.dispatchPending(true);
		}

		activity.appView = appView;
		// Null content still replaces appView but skips the native notification.
		if (appView != null) {
			NativeApplicationStateChanged(activity.active);
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (actionMode != null) {
			actionMode.onWindowFocusChanged(hasFocus);
		}
	}

	/**
	 * tel URLs open the dialer; other schemes use VIEW. Returns false with no activity or when the
	 * start throws.
	 */
	public static boolean openURLWithType(String urlString, String protocol, long linkId) {
		if (sActivity == null) {
			return false;
		} else {
			Intent linkIntent = new Intent();
			String action = "android.intent.action.VIEW";
			if (protocol.equalsIgnoreCase("tel")) {
				action = "android.intent.action.DIAL";
			}

			linkIntent.setAction(action);
			// The read and write URI grants let the viewer open files shared through ExFileProvider.
			linkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			Uri uri = ExFileProvider.resolveUri(sActivity, urlString);

			int lastDot;
			// The MIME type is guessed from the text after the last '.'. A dot at
			// index 0 or no dot at all skips this, and the plain URI is used instead.
			if (protocol.equalsIgnoreCase("file") && (lastDot = urlString.lastIndexOf('.')) > 0) {
				String ext = urlString.substring(lastDot + 1);
				ext = ext.toLowerCase();
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				linkIntent.setDataAndType(uri, mime);
			} else {
				linkIntent.setData(uri);
			}

			try {
				// The id is stored before the start, and nextSlot advances only on success, so
				// after a failure the same slot is reused next time.
				App.sActivity.processCallbacks[App.sActivity.nextSlot] = linkId;
				sActivity.startActivityForResult(linkIntent, 1000 + sActivity.nextSlot);
				App app = sActivity;
				app.nextSlot = (app.nextSlot + 1) % sActivity.processCallbacks.length;
				return true;
			} catch (Throwable e) {
				System.out.println("Activity not found: " + pendingIntent);
				System.out.println("error: " + e);
				return false;
			}
		}
	}

	/**
	 * isTexts runs parallel to objects and must be at least as long. Text entries become
	 * EXTRA_TEXT, and other entries are resolved to URIs for EXTRA_STREAM; an entry whose
	 * resolution throws is dropped, although its extension was already recorded.
	 */
	public static boolean shareData(String[] objects, boolean[] isTexts, String type, String title) {

		if (sActivity != null) {
			Intent intent = new Intent();
			ArrayList<String> plaintextObjects = new ArrayList<>();
			ArrayList<Uri> binaryObjects = new ArrayList<>();
			ArrayList<String> fileTypes = new ArrayList<>();

			for (int i = 0; i < objects.length; ++i) {
				if (isTexts[i]) {
					plaintextObjects.add(objects[i]);
				} else {
					String object = objects[i];

					try {
						int lastDot = object.lastIndexOf('.');
						if (lastDot > 0) {
							String fileType = object.substring(lastDot + 1).toLowerCase();
							fileTypes.add(fileType);
						}

						Uri uri = ExFileProvider.resolveUri(sActivity, object);
						binaryObjects.add(uri);
					} catch (Exception ignored) {
					}
				}
			}

			if (plaintextObjects.size() > 1) {
				intent.putStringArrayListExtra("android.intent.extra.TEXT", plaintextObjects);
			} else if (plaintextObjects.size() == 1) {
				intent.putExtra("android.intent.extra.TEXT", plaintextObjects.get(0));
			}

			if (binaryObjects.size() > 1) {
				intent.putParcelableArrayListExtra("android.intent.extra.STREAM", binaryObjects);
			} else if (binaryObjects.size() == 1) {
				intent.putExtra("android.intent.extra.STREAM", (Parcelable) binaryObjects.get(0));
			}

			if (type.trim().length() == 0) {
				String genericType = null;
				String specificType = null;
				if (!fileTypes.isEmpty()) {
					// Parts that differ between the files become a wildcard
					for (String extension : fileTypes) {
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						if (mimeType == null) {
							mimeType = "*/*";
						}
						String[] parts = mimeType.split("/");
						if (genericType == null) {
							genericType = parts[0];
						} else if (genericType.compareTo(parts[0]) != 0) {
							genericType = "*";
						}

						if (specificType == null) {
							specificType = parts[1];
						} else if (specificType.compareTo(parts[1]) != 0) {
							specificType = "*";
						}
					}

					type = genericType + "/" + specificType;
				} else if (plaintextObjects.size() > 0) {
					type = "text/plain";
				} else {
					type = "*/*";
				}
			}
			String action;
			// SEND is used when there is at most one text and at most one stream; anything more
			// needs SEND_MULTIPLE.
			if (plaintextObjects.size() <= 1 && binaryObjects.size() <= 1) {
				action = "android.intent.action.SEND";
			} else {
				action = "android.intent.action.SEND_MULTIPLE";
			}
			intent.setAction(action);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.setType(type);

			try {
				Intent chooser;
				if (title.length() > 0) {
					chooser = Intent.createChooser(intent, title);
				} else {
					chooser = Intent.createChooser(intent, null);
				}

				// The grant flags are put on the chooser too, so the URI access reaches the app
				// the user picks.
				chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				sActivity.startActivity(chooser);
				return true;
			} catch (ActivityNotFoundException e) {
				System.out.println("Activity not found: " + e);
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * With wait, the lock is marked before the launch is posted, so a signal arriving before await
	 * is not lost; the result and activityNotFound are read after await returns. Without wait it
	 * returns at once.
	 */
	public static boolean launchIntent(Intent intent, boolean wait, int requestCode) {
		activityNotFound = false;

		if (wait) {
			pendingIntent = intent;
			pendingRequestCode = requestCode;

			// The caller blocks until onActivityResult signals the lock
			SignalLock lock = activityResultLock;
			synchronized (lock) {
				lock.signaled = true;
			}
			sActivity.runOnUiThread(new AppActionRunnable(2));
			lock.await();

		} else {
			try {
				sActivity.startActivity(intent);
				// Without wait, a successful start is reported with result code RESULT_FIRST_USER.
				activityResultCode = Activity.RESULT_FIRST_USER;
			} catch (ActivityNotFoundException e) {
				System.out.println("Activity not found: " + intent);
				activityNotFound = true;
			}
		}

		return !activityNotFound;
	}

	public static void hideContextMenu() {
		if (sActivity != null) {
			sActivity.finishActionMode();
		}
	}

	/**
	 * Closes any open mode and its popup before creating the new one. If the callback's
	 * onCreateActionMode returns false, null is returned and no popup is made.
	 */
	public final ContextActionMode startContextActionMode(View view, ActionMode.Callback callback) {
		ActionModeWrapper wrapper = new ActionModeWrapper(this, callback);
		Window window = getWindow();
		boolean isDestroyed = false;

		try {
			// The window's destroyed state is looked up by reflection; any failure leaves
			// isDestroyed false.
			Method isDestroyedMethod = Window.class.getMethod("isDestroyed");
			isDestroyed = (Boolean) isDestroyedMethod.invoke(window);
		} catch (Throwable ignored) {
		}

		if (actionMode != null) {
			actionMode.finish();
		}

		clearActionModeState();
		ContextActionMode actionMode = new ContextActionMode(this, wrapper, view);
		actionAnchorView = view;

		preDrawListener = new LayoutPreDrawListener(actionMode);
		if (wrapper.onCreateActionMode(actionMode, actionMode.menu)) {
			this.actionMode = actionMode;
			MenuPopupController controller = new MenuPopupController(this, window, rootView);
			menuController = controller;

			ContextActionMode current = this.actionMode;
			controller.menu = current.menu;
			controller.itemClickListener = new MenuClickListener(current);
			current.menuController = controller;
			ToolbarVisibilityHelper visibilityHelper = new ToolbarVisibilityHelper(controller);
			current.visibilityHelper = visibilityHelper;
			visibilityHelper.hideRequested = false;
			visibilityHelper.moving = false;
			visibilityHelper.outOfBounds = false;
			visibilityHelper.windowFocused = true;
			visibilityHelper.active = true;
			current.invalidate();
			// The pre-draw listener is registered on the anchor only for an accepted mode;
			// clearActionModeState removes it again.
			actionAnchorView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		} else {
			actionMode = null;
		}

		if (actionMode != null && window.getCallback() != null && !isDestroyed) {
			try {
				window.getCallback().onActionModeStarted(actionMode);
			} catch (AbstractMethodError ignored) {
			}
		}

		return actionMode;
	}

	/**
	 * Detaches the popup's layout listener, starts the dismiss animation once (the dismissed flag
	 * guards repeats), and removes the pre-draw listener from the anchor.
	 */
	public final void clearActionModeState() {
		MenuPopupController controller = menuController;
		if (controller != null) {
			controller.window.getDecorView().removeOnLayoutChangeListener(controller.layoutListener);
			AnimatedOverlay popup = controller.popupPresenter;
			if (!popup.dismissed) {
				popup.hidden = false;
				popup.dismissed = true;
				popup.hideAnimator.cancel();
				popup.dismissAnimator.start();
				popup.touchRegion.setEmpty();
			}
			menuController = null;
		}

		if (actionAnchorView != null) {
			if (preDrawListener != null) {
				actionAnchorView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
				preDrawListener = null;
			}

			actionAnchorView = null;
		}
	}

	/**
	 * Request code 2000 matches the onActivityResult branch that stores the result. Returns
	 * RESULT_CANCELED without an activity or when the launch fails; without await, a successful
	 * start returns RESULT_FIRST_USER.
	 */
	public static int startDeviceApplication(Intent intent, boolean await) {
		int result = Activity.RESULT_CANCELED;

		activityResultCode = Activity.RESULT_CANCELED;
		activityResultData = null;
		activityResultExtras = null;

		if (sActivity != null) {
			// The target application gets read and write access to URIs in the intent.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			if (App.launchIntent(intent, await, 2000)) {
				result = activityResultCode;
			}
		}
		return result;
	}

	/**
	 * The start is posted to the UI thread; nothing is returned here.
	 */
	public static void startDeviceApplicationAsync(Intent intent, long requestId) {
		if (sActivity != null) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			sActivity.runOnUiThread(new StartForResultTask(intent, requestId));
		}
	}

	public static String getActivityResultData() {
		return activityResultData;
	}

	public static Bundle getActivityResultExtrasData() {
		return activityResultExtras;
	}

	public static void keepScreenOn(boolean flag) {
		if (flag) {
			sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes from 1000 and from 10000 address slots of processCallbacks and pickerCallbacks
		if (requestCode >= 1000 && requestCode < this.processCallbacks.length + 1000) {
			NativeSetProcessResult(this.processCallbacks[requestCode - 1000], resultCode);
		} else if (requestCode >= 10000 && requestCode < this.pickerCallbacks.length + 10000) {
			long callbackId = this.pickerCallbacks[requestCode - 10000];
			String intentData = null;
			String intentType = null;
			String intentPackage = null;
			Bundle intentExtras = null;
			ClipData intentClipData = null;

			if (data != null) {
				intentData = data.getDataString();
				intentType = data.getType();
				intentPackage = data.getPackage();
				intentExtras = data.getExtras();
				intentClipData = data.getClipData();
			}

			NativeOnActivityResult(callbackId, true, resultCode, intentData, intentType, intentPackage, intentExtras, intentClipData);
		} else {
			ArrayList requests = pendingRequests;

			// Below API 30 a 9500 result is ignored. From API 30 every matching entry is answered
			// and removed through the iterator.
			if (requestCode == 9500) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					Iterator iter = requests.iterator();

					while (iter.hasNext()) {
						PendingRequest request = (PendingRequest) iter.next();

						if (requestCode == request.getRequestCode()) {
							storageManagerGranted = Environment.isExternalStorageManager();
							App.NativeOnPermission(request.getId(), storageManagerGranted);

							iter.remove();
						}
					}
				}
			} else if (requestCode == 9501) {
				// The matching entry is removed with a direct remove, so the loop ends there. The
				// entry that is added has the same id and is answered by the next result.
				Iterator iter = requests.iterator();

				while (iter.hasNext()) {
					PendingRequest request = (PendingRequest) iter.next();

					if (requestCode == request.getRequestCode()) {
						boolean hasPerms = App.hasFullAccessToPhotoLibrary();

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || hasPerms || Api23Compat.checkUserSelectedPermission(sActivity) != 0) {
							App.NativeOnPermission(request.getId(), hasPerms);
						} else {
							// Only a partial selection is granted: ask for the media permissions again
							requests.add(new PendingMediaRequest(request.getId()));
							Api23Compat.requestPermissions(sActivity, mediaImagePermissions);
						}

						requests.remove(request);
						break;
					}
				}
			} else if (requestCode == 2000) {
				// Data and extras stay at the values startDeviceApplication reset them to when no
				// data comes back.
				activityResultCode = resultCode;
				if (data != null) {
					activityResultData = data.getDataString();
					activityResultExtras = data.getExtras();
				}
			} else if (requestCode == 6000) {
				BiometricCallback biometricCallback = Biometrics.callbackRef;
				// The callback is taken and cleared, so it fires once; RESULT_OK maps to 0 and
				// anything else to 1.
				Biometrics.callbackRef = null;
				if (biometricCallback != null) {
					int err = resultCode == Activity.RESULT_OK ? 0 : 1;
					biometricCallback.onResult(err, null);
				}
			} else if (requestCode == 5000) {

				if (data != null) {
					try {
						// The OAuth handler is loaded by reflection and runs only when data came
						// back; a missing class is ignored.
						Class<?> oAuthLoginImplClass = Class.forName("com.e1c.mobile.OAuth2LoginImpl");
						Method onLoginResultMethod = oAuthLoginImplClass.getMethod("onLoginResult", Integer.TYPE, Intent.class);
						onLoginResultMethod.invoke(null, resultCode, data);
					} catch (Throwable ignored) {
					}
				}

			} else if (requestCode != 7000 && requestCode != 8000) {
				if (requestCode == 9000) {
					// A 9000 result is stored for later reading; a 15002 result is only logged.
					pendingResultCode = resultCode;
					pendingResultIntent = data;
				} else if (requestCode == 15002) {
					System.out.println("requestCode == 15002, resultCode = " + resultCode);
				}
			} else {
				// 7000: picked files, 8000: picked directory
				if (resultCode == Activity.RESULT_OK) {
					Uri uri;
					String uriStr;
					if (requestCode == 7000) {
						ClipData clipData = data.getClipData();
						if (clipData != null) {
							for (int i = 0; i < clipData.getItemCount(); ++i) {
								uri = clipData.getItemAt(i).getUri();
								// Each URI is converted and its scheme lower-cased by
								// normalizeScheme before native code gets it.
								uri = ExFileProvider.toExternalUri(uri);
								uriStr = uri.normalizeScheme().toString();
								FilePicker.NativeAddPickedFile(FilePicker.pickerId, uriStr);
							}

							// resultCode becomes 0 only when something was picked; otherwise
							// finishPicking gets the value already stored.
							FilePicker.resultCode = 0;
						} else {
							uri = data.getData();
							if (uri != null) {
								uri = ExFileProvider.toExternalUri(uri);
								uriStr = uri.normalizeScheme().toString();
								FilePicker.NativeAddPickedFile(FilePicker.pickerId, uriStr);
								FilePicker.resultCode = 0;
							}
						}
					} else if (requestCode == 8000) {
						uri = data.getData();
						if (uri != null) {
							uriStr = uri.toString();
							FilePicker.NativeSetPickedDirectory(FilePicker.pickerId, uriStr);
							FilePicker.resultCode = 0;
						}
					}
				}

				FilePicker.finishPicking(FilePicker.resultCode);
			}

			try {
				// The in-app purchase class is loaded by reflection; when it reports the code as
				// its own, the method returns without signaling the lock.
				Class<?> inAppImpl = Class.forName("com.e1c.mobile.inappbilling.huawei.InAppPurchaseManagerImpl");
				Method onActivityResultMethod = inAppImpl.getDeclaredMethod("onActivityResult", int.class, Intent.class);

				if ((Boolean) onActivityResultMethod.invoke(inAppImpl, requestCode, data)) {
					return;
				}
			} catch (Throwable ignored) {
			}

			// Wakes a caller waiting in launchIntent.
			activityResultLock.signal();
		}
	}

	/**
	 * The level is read from the sticky battery intent without registering a receiver. Example:
	 * level 10 and scale 100 give 0.10, which is at most 0.11 and counts as low; 12 of 100 does
	 * not.
	 */
	public static boolean isLowBattery() {
		long time = System.currentTimeMillis();
		// The battery level is re-read at most every 30 seconds
		if (sActivity != null && (lastBatteryCheckMillis == 0 || time - lastBatteryCheckMillis >= 30000)) {
			Intent batteryIntent = sActivity.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
			if (batteryIntent != null) {
				int level = batteryIntent.getIntExtra("level", -1);
				int scale = batteryIntent.getIntExtra("scale", -1);
				// A missing extra gives -1, so the cached value is kept and the time is not
				// updated, and the next call reads again.
				if (level >= 0 && scale >= 0) {
					batteryLevel = (float) level / scale;
					lastBatteryCheckMillis = time;
				}
			}
		}

		return batteryLevel <= 0.11F;
	}

	public void removeNfcTagHandler() {
		this.nfcTagHandler = null;
	}

	public void setNfcTagHandler(TagHandler handler) {
		this.nfcTagHandler = handler;
	}

	/**
	 * Only value 0 is handled. Both the older extra names and EXTRA_APP_PACKAGE are set, so the
	 * settings screen finds the app across API levels.
	 */
	public static void openSystemSetting(int settings) {
		if (settings == 0) {
			Intent intent = new Intent();
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("app_package", sActivity.getPackageName());
			intent.putExtra("app_uid", sActivity.getApplicationInfo().uid);
			intent.putExtra("android.provider.extra.APP_PACKAGE", sActivity.getPackageName());
			sActivity.startActivity(intent);
		}
	}

	/**
	 * Any keyboard type other than none or undefined counts, for example a QWERTY or twelve-key
	 * keyboard.
	 */
	public static boolean isHardKeyboardConnected() {
		Configuration config = sActivity.getResources().getConfiguration();
		switch (config.keyboard) {
			case Configuration.KEYBOARD_NOKEYS:
			case Configuration.KEYBOARD_UNDEFINED:
				return false;
			default:
				return true;

		}
	}

	/**
	 * Activation registers the listener and holds a proximity wake lock; without a proximity
	 * sensor nothing is registered. Deactivation does nothing unless a sensor was stored.
	 */
	public static void makeProximitySensorActive(boolean active) {
		SensorManager sensorManager;

		if (active) {
			sensorManager = (SensorManager) sActivity.getSystemService(Context.SENSOR_SERVICE);
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (proximitySensor == null) {
				return;
			}

			proximityListener = new ProximitySensorListener();
			sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

			PowerManager powerManager = (PowerManager) sActivity.getSystemService(POWER_SERVICE);
			proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityWakeLock:");
			if (!proximityWakeLock.isHeld()) {
				proximityWakeLock.acquire();
			}
		} else if (proximitySensor != null) {
			sensorManager = (SensorManager) sActivity.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(proximityListener, proximitySensor);
			if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
				proximityWakeLock.release();
			}

			proximitySensor = null;
			proximityWakeLock = null;
			proximityListener = null;
		}
	}

	/**
	 * Blocking descendants for a moment keeps clearFocus from passing focus to another child, and
	 * the focusable root takes it instead; the previous focusability is restored afterwards.
	 */
	public static boolean clearViewFocus(View editText) {
		if (sActivity != null && sActivity.rootView != null) {
			sActivity.rootView.setFocusableInTouchMode(true);
			sActivity.rootView.setFocusable(true);
			int focusability = sActivity.rootView.getDescendantFocusability();
			sActivity.rootView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			editText.clearFocus();
			sActivity.rootView.setDescendantFocusability(focusability);
			return true;
		} else {
			return false;
		}
	}

	public boolean isActive() {
		return this.active;
	}

	@Override
	public final void onBackPressed() {
		if (!finishActionMode()) {
			if (appView != null) {
				NativeOnBack();
			}
		}
	}

	public final void addLifecycleCallbacks(LifecycleCallbacks callbacks) {
		this.lifecycleCallbacks.add(callbacks);
	}

	public final void removeLifecycleCallbacks(LifecycleCallbacks callbacks) {
		this.lifecycleCallbacks.remove(callbacks);
	}

	@Override
	public final void onDetachedFromWindow() {
		// An open action mode is closed before the window goes away.
		this.finishActionMode();
		super.onDetachedFromWindow();
	}

	@Override
	public final void onLowMemory() {
		NativeOnLowMemory();
		super.onLowMemory();
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int eventAction = event.getAction();
		boolean result = super.dispatchKeyEvent(event);
		if ((event.getFlags() & 0x40000000) != 0) {
			return result;
		}

		// A key up whose key down was handled by the views counts as handled too
		if (eventAction == KeyEvent.ACTION_DOWN) {
			keyDownHandled = result;
		} else if (eventAction == KeyEvent.ACTION_UP) {
			if (keyDownHandled) {
				keyDownHandled = false;
				result = true;
			}
		} else {
			result = true;
		}

		// Unhandled keys go to native code, and false is still returned, so the framework may act
		// on them too.
		if (!result) {
			NativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getMetaState(), event.getUnicodeChar());
		}

		return result;
	}
}
