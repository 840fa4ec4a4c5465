/*
 * Forwards location provider enable and disable events to native code with the shared location
 * handle, and ignores location updates and status changes. The provider list is read once at
 * construction, with getProviders(false) so that disabled providers are included.
 */
package com.app.mobile;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.List;

public final class ProviderStatusListener implements LocationListener {
	public final List<String> providers;
	public final LocationTools tools;

	public ProviderStatusListener(LocationTools tools) {
		this.tools = tools;
		providers = tools.locationManager.getProviders(false);
	}

	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {
		LocationTools.NativeOnProviderStatusChanged(LocationTools.locationHandle, provider, false);
	}

	@Override
	public void onProviderEnabled(String provider) {
		LocationTools.NativeOnProviderStatusChanged(LocationTools.locationHandle, provider, true);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
