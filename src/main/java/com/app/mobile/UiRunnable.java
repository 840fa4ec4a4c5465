package com.app.mobile;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.List;

import util.AudioStateNames;

/**
 * The payload type must match taskType: 0 takes a RecordBlinkTask, 1 a MultimediaToolsImpl, 2 a
 * BluetoothManager, and any other value a UIRTCVideoRendererView. A mismatch throws
 * ClassCastException in run.
 */
public final class UiRunnable implements Runnable {
	public final int taskType;
	public final Object payload;

	public UiRunnable(int type, Object task) {
		this.taskType = type;
		this.payload = task;
	}

	public final void run() {
		boolean connected = false;
		switch (this.taskType) {
			case 0:
				RecordBlinkTask task = (RecordBlinkTask) this.payload;
				// A blink queued before stop removed the button does nothing.
				if (task.activity.shutterButton == null) break;

				// bright flips on every run, so each posting switches the indicator to the other of
				// the two colors.
				task.bright = !task.bright;

				CaptureActivity activity = task.activity;

				activity.shutterButton.setColorFilter(task.bright ? 0xfffd3b31 : 0xffa62720);
				activity.shutterButton.postInvalidate();
				break;
			case 1:
				MultimediaToolsImpl tools = (MultimediaToolsImpl) this.payload;

				MultimediaToolsImpl.NativeOnStopAudioRecording(tools.nativeHandle);
				break;
			case 2:
				BluetoothManager manager = (BluetoothManager) this.payload;

				Log.d("RTCBluetoothManager", "bluetoothTimeout state: " + AudioStateNames.bluetoothStateName(manager.scoState));

				// The timeout acts only in state 3. In any other state the listener is not
				// notified.
				if (manager.scoState == 3) {
					List<BluetoothDevice> devices = manager.headset.getConnectedDevices();

					// Only the first connected device is checked for audio.
					if (!devices.isEmpty()) {
						// Check if device is connected
						BluetoothDevice device = devices.get(0);

						if (manager.headset.isAudioConnected(device)) {
							Log.d("RTCBluetoothManager", "SCO is CONNECTED with " + device.getName());

							connected = true;
						} else Log.d("RTCBluetoothManager", "SCO is NOT CONNECTED with " + device.getName());
					}

					// Success moves to state 5 and resets retries. Otherwise stop() runs. The
					// listener is notified in both cases.
					if (connected) {
						manager.scoState = 5;
						manager.retries = 0;
					} else manager.stop();

					manager.listener.updateAudioDevice();

					Log.d("RTCBluetoothManager", "bluetoothTimeout DONE state: " + AudioStateNames.bluetoothStateName(manager.scoState));
				}

				break;
			default:
				((UIRTCVideoRendererView) this.payload).layoutVideo();
		}
	}
}
