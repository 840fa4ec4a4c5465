/*
 * Receives connect and disconnect events for the Bluetooth headset profile on behalf of a
 * BluetoothManager; it ignores other profiles and ignores all events while the manager's scoState
 * is 6. On connect it stores the headset proxy in the manager, and on disconnect it stops the
 * manager, clears the proxy and sets scoState to 1. Either way it then asks the manager's listener
 * to update the audio device.
 */
package com.app.mobile;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import util.AudioStateNames;

public final class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
	public final BluetoothManager manager;

	public BluetoothProfileListener(BluetoothManager manager) {
		this.manager = manager;
	}

	public final void onServiceConnected(int profile, BluetoothProfile proxy) {
		if (profile == BluetoothProfile.HEADSET) {
			BluetoothManager manager = this.manager;

			if (manager.scoState != 6) {
				Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected");

				manager.headset = (BluetoothHeadset) proxy;
				manager.listener.updateAudioDevice();

				Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected DONE state: " + AudioStateNames.bluetoothStateName(manager.scoState));
			}
		}
	}

	public final void onServiceDisconnected(int profile) {
		if (profile == BluetoothProfile.HEADSET) {
			BluetoothManager manager = this.manager;

			if (manager.scoState != 6) {
				Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected");

				// stop runs before the proxy is cleared, and scoState is set to 1 afterwards, so
				// it ends at 1 whatever stop left it at.
				manager.stop();
				manager.headset = null;
				manager.scoState = 1;
				manager.listener.updateAudioDevice();

				Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected DONE state: " + AudioStateNames.bluetoothStateName(manager.scoState));
			}
		}
	}
}
