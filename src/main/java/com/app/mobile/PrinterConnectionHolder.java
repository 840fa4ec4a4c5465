/*
 * Starts Bluetooth discovery for a printer search, keeping the callback address and the current
 * connection in static fields. If Bluetooth is off, it posts a request to the UI thread and blocks
 * until the lock is signaled. It then marks discovery active, registers the shared receiver for
 * found and finished events, and starts the scan.
 */
package com.app.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Build;

public abstract class PrinterConnectionHolder {
	public static long searchCallback;
	public static Connection current;

	/**
	 * searchCallback is the engine's address that found printers are reported to. An address of 0
	 * is only stored; no discovery starts.
	 */
	public static void startDiscovery(long searchCallback) throws ConnectionException {
		PrinterConnectionHolder.searchCallback = searchCallback;
		if (searchCallback != 0) {
			final BluetoothAdapter adapter = BluetoothConnection.adapter;
			// Error codes separate the failures: 1 for no adapter, a disabled adapter or a missing
			// permission, and 2 for a search already running.
			if (adapter == null) throw new ConnectionException("BluetoothAdapter is null", 1);
			else if (BluetoothConnection.discoveryActive) throw new ConnectionException("Search already running", 2);
			boolean registered = false;
			try {
				if (!adapter.isEnabled()) {
					enableBluetooth();
				}
				// Checked again because the enable request may leave the adapter off.
				if (!adapter.isEnabled()) throw new ConnectionException("BluetoothAdapter is null", 1);

				BluetoothConnection.discoveryActive = true;
				// Any scan already in progress is cancelled before the new one starts.
				if (adapter.isDiscovering()) adapter.cancelDiscovery();
				IntentFilter filter = new IntentFilter();
				filter.addAction(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				int apiLevel = Build.VERSION.SDK_INT;
				BluetoothAndDownloadReceiver receiver = BluetoothConnection.receiver;
				// From API level 33 registration goes through a helper; earlier levels register
				// directly on the activity.
				if (apiLevel >= 33) {
					NotificationChannelHelper.registerStateReceiver(App.sActivity, receiver, filter);
				} else {
					App.sActivity.registerReceiver(receiver, filter);
				}
				registered = true;
				adapter.startDiscovery();
			} catch (SecurityException se) {
				se.printStackTrace();
				// The search did not start, so the next one is not refused with code 2.
				BluetoothConnection.discoveryActive = false;
				// The receiver is unregistered only if it was registered, so a permission failure
				// before registration does not unregister it.
				if (registered) App.sActivity.unregisterReceiver(BluetoothConnection.receiver);
				throw new ConnectionException("Need BLUETOOTH permission", 1);
			}
		}
	}

	/**
	 * Sets the lock's signaled flag under its monitor before posting action 3 to the UI thread, so
	 * the flag is already set when that action runs; the calling thread then blocks in await on
	 * the same lock.
	 */
	private static void enableBluetooth() {
		SignalLock locker = App.activityResultLock;
		synchronized (locker) {
			locker.signaled = true;
		}
		App.sActivity.runOnUiThread(new AppActionRunnable(3));
		locker.await();
	}
}
