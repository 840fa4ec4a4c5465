package com.app.mobile;

import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mode 0: the printer search (Bluetooth discovery) of PrinterConnectionHolder. Mode 1: completion of App's downloads.
 * Each unregisters itself when its work is over.
 */
public final class BluetoothAndDownloadReceiver extends BroadcastReceiver {
	public final int mode;

	public BluetoothAndDownloadReceiver(int mode) {
		this.mode = mode;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Mode 1 does not look at the action; only the download id counts.
		if (mode == 1) {
			// A missing id gives -1.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
			// Removal and the empty check happen under one lock, so the receiver unregisters only
			// when the last pending id goes.
			synchronized (App.downloadIds) {
				// Only the downloads App started are reported; the receiver stays registered while any is pending.
				if (!App.downloadIds.remove(Long.valueOf(id))) {
					return;
				}
				if (App.downloadIds.isEmpty()) {
					context.unregisterReceiver(this);
				}
			}
			// Reported outside the lock.
			App.notifyDownloadComplete(id);
		} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// An intent without a device is skipped.
			if (device != null) {
				BluetoothConnection.onPrinterFound(PrinterConnectionHolder.searchCallback, device.getName(), device.getAddress());
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// Cleared before unregistering, as the search is over.
			BluetoothConnection.discoveryActive = false;
			context.unregisterReceiver(this);
		}
	}
}
