/*
 * Turns headset broadcasts into audio routing updates: most handled events adjust state on the
 * target and then ask for the audio device to be chosen again. For a wired headset the plugged
 * flag follows the state extra. For Bluetooth, connection changes reset the retry count or stop
 * the manager, and audio state changes move the SCO state from 3 to 5.
 */
package com.app.mobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

/**
 * One receiver for two roles. Mode 0 handles wired headset plug broadcasts for an RtcAudioManager;
 * any other mode handles Bluetooth headset broadcasts for a BluetoothManager.
 */
public final class HeadsetReceiver extends BroadcastReceiver {
	public final Object target;
	public final int mode;

	public HeadsetReceiver(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;
		switch (mode) {
			case 0:
				action = intent.getAction();
				// Only the plug action is handled; state 1 means plugged, so any other value,
				// including a missing extra (default 0), counts as unplugged.
				if (action != null && action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
					int state = intent.getIntExtra("state", 0);
					int microphone = intent.getIntExtra("microphone", 0);
					String name = intent.getStringExtra("name");
					RtcAudioManager audioManager = (RtcAudioManager) target;
					audioManager.wiredHeadsetPlugged = state == 1;
					audioManager.updateAudioDevice();
					Log.d("RTCAudioManager", "ACTION_HEADSET state:" + state + ", micro: " + microphone + ", name: " + name);
				}
				break;
			default:
				action = intent.getAction();
				if (action != null) {
					switch (action) {
						case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: {
							int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
							int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);
							BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							BluetoothManager m;
							// Intermediate connection states such as connecting or disconnecting
							// change nothing and are only logged.
							if (state == BluetoothHeadset.STATE_CONNECTED) {
								m = (BluetoothManager) target;
								m.retries = 0;
								m.listener.updateAudioDevice();
							} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
								m = (BluetoothManager) target;
								m.stop();
								m.listener.updateAudioDevice();
							}
							Log.d("RTCBluetoothManager", "ACTION_HEADSET name:" + device.getName() + ", state: " + state + ", prevState:" + prevState);
							break;
						}
						case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED: {
							int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
							BluetoothManager m;
							if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
								m = (BluetoothManager) target;
								// A connect is accepted only while the SCO state is 3; otherwise
								// this break leaves the switch with no log and no update.
								if (m.scoState != 3) break;
								Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTED");
								m.retries = 0;
								m.scoState = 5;
								m.listener.updateAudioDevice();
							} else if (state == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
								Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTING NOW");
							} else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
								Log.d("RTCBluetoothManager", "bluetooth audio is DISCONNECTED");
								// On audio disconnect the SCO state is left unchanged; only the
								// device choice is refreshed.
								m = (BluetoothManager) target;
								m.listener.updateAudioDevice();
							}
						}
					}
				}
		}
	}

}
