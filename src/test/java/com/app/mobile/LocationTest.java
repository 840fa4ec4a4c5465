/*
 * Checks LocationTools against Robolectric's location manager, with the GPS and network providers
 * switched on before each test. Fixes are fed through the shadow manager and checked in the calls
 * recorded by Engine. A time and distance filter decides which fixes reach the engine. Background
 * requests bind LocationForegroundService, which goes to the foreground only while the App is
 * paused. The foregroundCount and foregroundService fields follow the starts and stops of such
 * requests.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowService;

/** Location (LocationTools) against Robolectric's location manager. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private ActivityController<App> app;
	private LocationManager manager;
	private ShadowLocationManager shadow;

	@Before
	public void setUp() throws Exception {
		// AppRun.start brings the App up, and App.sActivity then holds the activity whose location
		// manager is shadowed below.
		app = AppRun.start();
		manager = (LocationManager) App.sActivity.getSystemService(Context.LOCATION_SERVICE);
		shadow = shadowOf(manager);
		// Both providers are enabled so that getProviderEnabled and getEnabled report true in the
		// first test.
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/**
	 * Builds a GPS fix the given number of metres north of a fixed point, at 111,195 m per degree
	 * of latitude; for example, 200 m adds about 0.0018 degrees.
	 */
	private static Location fix(double north, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(56.95 + north / 111_195.0);
		l.setLongitude(24.1);
		l.setTime(time);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void fixesPassingTimeAndDistanceReachTheEngine() {
		LocationTools tools = new LocationTools(9);
		assertTrue(tools.getProviderEnabled(LocationManager.GPS_PROVIDER));
		assertTrue(tools.getEnabled());
		// The last known network fix carries time 1, which getLastLocation must hand back
		// unchanged.
		shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(0, 1));
		assertEquals(1, tools.getLastLocation(LocationManager.NETWORK_PROVIDER).getTime());

		// The fix times and northings below imply that 100 is a distance in metres and 2.5 an
		// interval in seconds. The first fix at 10,000 passes. 11,000 and 12,200 come less than
		// 2,500 ms after it. 12,600 is only 50 m away. 13,000 is 3,000 ms and 150 m away and
		// passes. That gives two engine calls.
		LocationTools.LocationChangeHandler handler = tools.startProvider(1, LocationManager.GPS_PROVIDER, 100, 2.5, false);
		long[] times = {10_000, 11_000, 12_200, 12_600, 13_000};
		double[] north = {0, 200, 200, 50, 150};
		for (int i = 0; i < times.length; i++) {
			// the system keeps its own 2.5 s interval on the clock; the handler filters on the fixes' times
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			shadow.simulateLocation(fix(north[i], times[i]));
			AppRun.idle();
		}
		assertEquals(2, Engine.calls("NativeOnLocationChanged").size());
		assertTrue(Engine.calls("NativeOnLocationChanged").get(1).endsWith(", 13000]"));
		// Once the handler is stopped, even a fix 1,000 m away must add no call.
		tools.stopProvider(handler);
		shadow.simulateLocation(fix(1000, 20_000));
		AppRun.idle();
		assertEquals(2, Engine.calls("NativeOnLocationChanged").size());
	}

	@Test
	public void providerStatusChangesAreReported() {
		LocationTools tools = new LocationTools(9);
		tools.startProviderStatusListener();
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppRun.idle();
		assertTrue(Engine.calls.contains("NativeOnProviderStatusChanged[9, gps, false]"));
		tools.stopProviderStatusListener();
	}

	@Test
	public void backgroundRequestShowsTheNotificationWhilePaused() {
		// The background location permission is granted first, so this background request counts
		// toward the foreground service.
		shadowOf(App.sActivity.getApplication()).grantPermissions("android.permission.ACCESS_BACKGROUND_LOCATION");
		LocationForegroundService service = Robolectric.setupService(LocationForegroundService.class);
		// Binding to LocationForegroundService in this process yields the service's own binder, so
		// tools.foregroundService can be compared with it.
		shadowOf(App.sActivity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(App.sActivity, LocationForegroundService.class), service.onBind(null));
		LocationTools tools = new LocationTools(9);
		LocationTools.LocationChangeHandler handler = tools.startProvider(3, LocationManager.GPS_PROVIDER, 0, 1, true);
		AppRun.idle();
		assertEquals(service, tools.foregroundService);

		// While paused, the bound service must show a notification with the id 0x70000001;
		// resuming must take it out of the foreground.
		app.pause();
		ShadowService shadowService = shadowOf(service);
		assertEquals(0x70000001, shadowService.getLastForegroundNotificationId());
		app.resume();
		assertTrue(shadowService.isForegroundStopped());

		// Stopping the only background request brings the count back to 0 and drops the service
		// reference.
		tools.stopProvider(handler);
		assertEquals(0, tools.foregroundCount);
		assertEquals(null, tools.foregroundService);
	}

	@Test
	public void stoppingAnUngrantedBackgroundRequestKeepsTheServiceBound() {
		LocationForegroundService service = Robolectric.setupService(LocationForegroundService.class);
		shadowOf(App.sActivity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(App.sActivity, LocationForegroundService.class), service.onBind(null));
		LocationTools tools = new LocationTools(9);
		// This request starts before the permission is granted, so it is not counted; only the
		// single update started after the grant counts.
		LocationTools.LocationChangeHandler ungranted = tools.startProvider(4, LocationManager.GPS_PROVIDER, 0, 1, true);
		shadowOf(App.sActivity.getApplication()).grantPermissions("android.permission.ACCESS_BACKGROUND_LOCATION");
		tools.startSingleUpdate(5, LocationManager.GPS_PROVIDER, true);
		AppRun.idle();
		// Stopping the uncounted request must leave the single update's count of 1 and keep the
		// service bound.
		tools.stopProvider(ungranted);
		assertEquals(1, tools.foregroundCount);
		assertEquals(service, tools.foregroundService);
	}
}
