/*
 * Wraps the Android LocationManager for native code. It picks and lists providers, reports whether
 * they are enabled and returns cached fixes. It also starts single or continuous updates whose
 * listeners filter fixes by time and distance, then pass each kept fix to NativeOnLocationChanged
 * with the static locationHandle. A background request with background access granted raises
 * foregroundCount and binds LocationForegroundService through serviceConnection, and stopProvider
 * releases that count. The lifecycle callbacks act on the count: onPause posts a location
 * notification, onResume removes it, and onDestroy also unbinds and resets the count. The
 * constructor registers for those callbacks, so App.sActivity must already be set.
 */
package com.app.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.List;

class LocationTools implements LifecycleCallbacks
{

    /**
     * Static, so each new LocationTools replaces the value that every handler sends to native code
     * with its fixes.
     */
    public static long locationHandle;
    /**
     * Reset to null whenever this class unbinds, and checked for null before each use here; a null
     * value also makes the next counted request bind again.
     */
    public LocationForegroundService foregroundService;
    /**
     * Number of outstanding background requests that had background access granted; above zero
     * enables the notification handling in onPause, onResume and onDestroy.
     */
    public int foregroundCount;
    /**
     * Created lazily by startProviderStatusListener and reused on later calls.
     */
    public ProviderStatusListener providerListener;

    @Override
    public void onStart()
    {
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void onResume()
    {
        // A notification can exist only while counted background requests remain.
        if(foregroundCount > 0)
        {
            // From Android 9 the notification belongs to the foreground service, and
            // stopForeground(true) removes it; earlier versions posted it directly, so it is
            // cancelled by id.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                if(foregroundService != null)
                    foregroundService.stopForeground(true);
            }
            else
            {
                NotificationManager notificationManager =
                        (NotificationManager) App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);

                // Same id that onPause used when posting.
                notificationManager.cancel(0x70000001);
            }
        }
    }

    @Override
    public void onPause()
    {
        // Nothing is shown unless a request is counted and the service is already held; if binding
        // has not completed yet, pausing shows no notification.
        if(foregroundCount > 0 && foregroundService != null)
        {
            String contentText = Utils.NativeLoadString("IDS_LOCATIONMANAGER_GEOLOCATION_IN_PROGRESS");
            App app = App.sActivity;

            int sdkInt = Build.VERSION.SDK_INT;
            // On Android 8 and later a notification must name an existing channel, so the channel
            // is created here before the builder is pointed at it below.
            if (sdkInt >= Build.VERSION_CODES.O) {
                NotificationManager callNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                callNotificationManager.createNotificationChannel(
                        NotificationChannelHelper.createLocationChannel()
                );
            }

            // The app's label from the package manager is used as the title.
            String title = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
            Notification.Builder builder = new Notification.Builder(app)
                    .setContentTitle(title)
                    .setContentText(contentText);

            PushNotificationService.applyNotificationIcons(app, builder);

            if (sdkInt >= Build.VERSION_CODES.O) {
                NotificationChannelHelper.setLocationChannel(builder);

            }

            Notification notification = builder.build();
            // Android 10 and later pass the location service type, Android 9 uses the two-argument
            // form, and older versions only post the notification, which onResume and onDestroy
            // later cancel.
            if(sdkInt >= Build.VERSION_CODES.Q)
                foregroundService.startForeground(0x70000001, notification,
                                                  ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else if(sdkInt == Build.VERSION_CODES.P)
                foregroundService.startForeground(0x70000001, notification);
            else
            {
                NotificationManager notificationManager =
                        (NotificationManager) App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(0x70000001, notification);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Removes the notification, unbinds, and zeroes the count, so later stopProvider calls
        // release nothing.
        if(foregroundCount > 0)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                if(foregroundService != null)
                    foregroundService.stopForeground(true);
            }
            else
            {
                NotificationManager notificationManager =
                        (NotificationManager) App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.cancel(0x70000001);
            }

            if(foregroundService != null)
            {
                // Unbinds through the application context, the same context the bind calls use.
                App.sActivity.getApplicationContext().unbindService(serviceConnection);
                foregroundService = null;
            }

            foregroundCount = 0;
        }
    }

    @Override
    public void onRotate()
    {
    }

    /**
     * One connection instance serves every bind and unbind, because unbindService must receive the
     * instance that bindService got.
     */
    public final ServiceConnectionImpl serviceConnection = new ServiceConnectionImpl(this, 0);

    /**
     * One listener per request. startSingleUpdate or startProvider sets its fields before updates
     * are requested, and stopProvider clears active and lastLocation.
     */
    public static class LocationChangeHandler implements LocationListener
    {
        /**
         * Metres from the last forwarded fix, as measured by Location.distanceTo.
         */
        public float minDistance;
        /**
         * Minimum gap in milliseconds between fix timestamps from Location.getTime.
         */
        public long minTimeMs;
        /**
         * Last forwarded fix or the startup seed; when null, the next fix passes unconditionally.
         */
        public Location lastLocation;
        public boolean active;
        /**
         * Passed back to native code so it can tell which request produced a fix.
         */
        public final long handlerId;

        public LocationChangeHandler(long handlerId, boolean singleUpdate)
        {
            this.handlerId = handlerId;
            this.singleUpdate = singleUpdate;
        }


        @Override
        public void onLocationChanged(Location location)
        {
            // Fixes that arrive after stopProvider cleared active are dropped.
            if(active)
            {
                // Both limits must hold. Example: with minTimeMs 5000 and minDistance 10, a fix 6
                // s later but 4 m away is dropped, while one 6 s later and 12 m away is forwarded.
                if(lastLocation == null ||
                        (location.getTime() - lastLocation.getTime() >= minTimeMs &&
                        location.distanceTo(lastLocation) >= minDistance))
                {
                    // Updated only when a fix is forwarded, so distance is measured from the last
                    // forwarded fix, not the last received one.
                    lastLocation = location;
                    NativeOnLocationChanged(handlerId, locationHandle, location);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }

        /**
         * True when the request was background and granted, so it took a foreground count.
         * stopProvider releases a foreground count only when this is true.
         */
        public final boolean singleUpdate;
    }

    public native static void NativeOnLocationChanged(long handlerId, long locationHandle,
                                                      Location location);

    public native static void NativeOnProviderStatusChanged(long handle, String provider,
                                                            boolean enabled);

    public final LocationManager locationManager;

    /**
     * Requires App.sActivity; from here on this object receives its lifecycle callbacks.
     */
    public LocationTools(long locationHandle)
    {
        this.locationHandle = locationHandle;
        locationManager = (LocationManager) App.sActivity.getSystemService(Context.LOCATION_SERVICE);
        App.sActivity.addLifecycleCallbacks(this);
    }

    /**
     * Asks the system for the best provider under a low-power criterion; enabledOnly limits the
     * choice to enabled providers.
     */
    public String getMostPowerSavingProvider(boolean enabledOnly)
    {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, enabledOnly);
    }

    public String getMostAccurateProvider(boolean enabledOnly)
    {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        return locationManager.getBestProvider(criteria, enabledOnly);
    }

    /**
     * Returns LocationProvider objects in the order getProviders listed them, typed as Object[];
     * the array is empty when there are none.
     */
    public Object[] getProviders(boolean enabledOnly)
    {
        List<String> providers = locationManager.getProviders(enabledOnly);
        LocationProvider[] a = new LocationProvider[providers.size()];
        for(int i = 0; i < providers.size(); i++)
        {
            a[i] = locationManager.getProvider(providers.get(i));
        }
        return a;
    }

    public boolean getProviderEnabled(String provider)
    {
        return locationManager.isProviderEnabled(provider);
    }

    public LocationChangeHandler startSingleUpdate(long handlerId, String provider, boolean background)
    {
        // Background requests keep a foreground service bound when background access is granted
        // (always below Android 10)
        int bg = 0;
        if(background) {
        	// From Android 10 background access is a separate runtime permission; bg stays 0
        	// without it, so the request runs with no service and is not counted.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        		bg = ActivityCompat.checkSelfPermission(App.sActivity,
		           												"android.permission.ACCESS_BACKGROUND_LOCATION")
        				!= PackageManager.PERMISSION_GRANTED ? 0 : 1;
        	} else {
        		bg = 1;
        	}
		}

        if(bg != 0)
        {
            // Every granted request is counted, but a bind is started only while no service is
            // held.
            ++foregroundCount;
            if(foregroundService == null)
            {
                Context context = App.sActivity.getApplicationContext();
                context.bindService(new Intent(context, LocationForegroundService.class),
                                    serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The handler records whether this request was counted, so stopProvider knows whether to
        // release a count; zero limits and no seed let the first fix through.
        LocationChangeHandler locationListener = new LocationChangeHandler(handlerId, bg != 0);
        locationListener.minDistance = 0;
        locationListener.lastLocation = null;
        locationListener.minTimeMs = 0;
        locationListener.active = true;
        // A null Looper makes callbacks arrive on the calling thread.
        locationManager.requestSingleUpdate(provider, locationListener, null);

        return locationListener;
    }

    /**
     * Same background handling as startSingleUpdate, followed by continuous updates whose time and
     * distance limits are enforced in the handler.
     */
    public LocationChangeHandler startProvider(long handlerId, String provider, double minDistance,
                                               double minTimeSec, boolean background)
    {
        // Background requests keep a foreground service bound when background access is granted
        // (always below Android 10)
        int bg = 0;
        if(background) {
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        		bg = ActivityCompat.checkSelfPermission(App.sActivity,
		           												"android.permission.ACCESS_BACKGROUND_LOCATION")
        				!= PackageManager.PERMISSION_GRANTED ? 0 : 1;
        	} else {
        		bg = 1;
        	}
		}

        if(bg != 0) {
            ++foregroundCount;
            if(foregroundService == null)
            {
            	Context context = App.sActivity.getApplicationContext();
            	Intent intent = new Intent(context, LocationForegroundService.class);
            	// Pins the service intent to this app's package.
            	intent.setPackage(context.getPackageName());
            	context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        LocationChangeHandler locationListener = new LocationChangeHandler(handlerId, bg != 0);

        /* Seed with the cached last-known location, so that updates are filtered against it. */
        Location last = locationManager.getLastKnownLocation(provider);
        locationListener.minDistance = (float) minDistance;
        // Example: minTimeSec 2.5 gives minTimeMs 2500.
        locationListener.minTimeMs = (long) (minTimeSec * 1000);
        // The seed may be null when no fix is cached, and then the first fix passes; otherwise the
        // first fix must also clear both limits against the cached one.
        locationListener.lastLocation = last;
        locationListener.active = true;
        // The system is asked for fixes at least 1000 ms apart with no distance limit. Example:
        // minTimeSec 0.2 gives a 1000 ms request and a 200 ms handler limit.
        locationManager.requestLocationUpdates(provider,
                                               (long) Math.max(1000.0f, minTimeSec * 1000.0f),
                                               0.0f, locationListener);
        return locationListener;
    }

    public void stopProvider(LocationChangeHandler locationListener)
    {
    	// A null handler is ignored.
    	if(locationListener == null)
    		return;
        // Removing updates before clearing active means a callback already queued is dropped by
        // the active check.
        locationManager.removeUpdates(locationListener);
        locationListener.active = false;

        locationListener.lastLocation = null;

        // Only handlers whose background request was granted, and so counted, release a count. The
        // count never goes below zero, and the last release unbinds the service.
        if(locationListener.singleUpdate) {
            if(foregroundCount > 0) {
            	--foregroundCount;
            	if(foregroundCount == 0 && foregroundService != null) {
            		App.sActivity.getApplicationContext().unbindService(serviceConnection);
            		foregroundService = null;
            	}
            }
        }
    }

    /**
     * Registers the shared listener on each provider in its providers list with a one-hour
     * interval and a 1000 m distance.
     */
    public void startProviderStatusListener()
    {
        if(providerListener == null)
            providerListener = new ProviderStatusListener(this);

        for(int i = 0; i < providerListener.providers.size(); i++)
            providerListener.tools.locationManager.requestLocationUpdates(providerListener.providers.get(i),
                                                                          60 * 60 * 1000, 1000.0f,
                                                                          providerListener);
    }

    public void stopProviderStatusListener()
    {
        // Requires startProviderStatusListener to have run first, since providerListener is null
        // until then.
        providerListener.tools.locationManager.removeUpdates(providerListener);
    }

    public Location getLastLocation(String provider)
    {
        // May return null when the provider has no cached fix.
        return locationManager.getLastKnownLocation(provider);
    }

    public boolean getEnabled()
    {
        // Only the GPS and network providers are considered.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

}
