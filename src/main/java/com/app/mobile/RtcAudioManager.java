/*
 * Picks an audio device id from the BluetoothManager's SCO state, the wired-headset flag and the
 * earpiece flag, and toggles the speakerphone to match. updateAudioDevice first refreshes the
 * Bluetooth state from the headset proxy. It then may start SCO audio, with a retry limit and a
 * 4-second timeout. Finally it picks a device by priority and passes it to setAudioDevice, which
 * records the choice in currentDevice.
 */
package com.app.mobile;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import util.AudioStateNames;

public final class RtcAudioManager {
    public final AudioManager audioManager;
    public boolean savedMicrophoneMute;
    public HeadsetReceiver headsetReceiver;
    public boolean wiredHeadsetPlugged;
    public boolean savedSpeakerphoneOn;
    public boolean started = false;
    /**
     * 0 matches no device id, so the first setAudioDevice call always applies.
     */
    public int currentDevice = 0;

    public final BluetoothManager bluetoothManager;
    public boolean hasEarpiece = false;
    public int savedAudioMode;

    public RtcAudioManager() {
        this.audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
        this.bluetoothManager = new BluetoothManager(this);
    }

    public final void setAudioDevice(int deviceId) {
        Log.d("RTCAudioManager", "setAudioDevice device:" + AudioStateNames.deviceName(deviceId));
        if (this.currentDevice == deviceId) return;
        // deviceId is 1-based as an index into AudioDeviceMapping.ordinalMap; 0 or out of range throws.
        switch (AudioDeviceMapping.ordinalMap[deviceId - 1]) {
            // Mapped ordinal 1 turns the speakerphone on, 2 to 4 turn it off, and 5 only logs; the
            // id is recorded afterwards in every case.
            case 1:
                if (!this.audioManager.isSpeakerphoneOn()) {
                    this.audioManager.setSpeakerphoneOn(true);
                    break;
                }
                break;
            case 2:
            case 3:
            case 4:
                if (this.audioManager.isSpeakerphoneOn()) {
                    this.audioManager.setSpeakerphoneOn(false);
                    break;
                }
                break;
            case 5:
                Log.d("RTCAudioManager", "setAudioDevice INVALID DEVICE");
                break;
        }
        this.currentDevice = deviceId;
    }

    public final void updateAudioDevice() {
        BluetoothManager btManager = this.bluetoothManager;
        int btState = btManager.scoState;
        Log.d("RTCAudioManager", "updateAudioDevice wired: " + this.wiredHeadsetPlugged + ", state:" + AudioStateNames.bluetoothStateName(btState));
        // States 1, 2 and 4 are re-derived from the headset proxy: any connected device gives 2
        // and none gives 1. Without a proxy the state stays as it is.
        if ((btState == 4 || btState == 2 || btState == 1) && btManager.scoState != 6) {
            BluetoothHeadset proxy = btManager.headset;
            if (proxy != null) {
                Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATING");
                if (proxy.getConnectedDevices().isEmpty()) {
                    btManager.scoState = 1;
                } else {
                    btManager.scoState = 2;
                }
                Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATED state: " + AudioStateNames.bluetoothStateName(btManager.scoState));
            }
        }
        if (btManager.scoState == 2) {
            String state = AudioStateNames.bluetoothStateName(btManager.scoState);
            AudioManager am = btManager.audioManager;
            Log.d("RTCBluetoothManager", "startScoAudio state: " + state + ", scoIsOn:" + am.isBluetoothScoOn());
            String msg;
            // Once retries reaches 2 no further start is made; each attempt increments retries and
            // posts timeoutAction to run after 4000 ms.
            if (btManager.retries >= 2) {
                msg = "TOO MANY ATTEMPS";
            } else {
                if (btManager.scoState != 2) {
                    msg = "startSco failed: Headset is unavailable";
                } else {
                    // State 3 is set before starting SCO, so a later call, no longer seeing state
                    // 2, does not start it again.
                    btManager.scoState = 3;
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                    btManager.retries++;
                    Log.d("RTCBluetoothManager", "startTimer");
                    btManager.handler.postDelayed(btManager.timeoutAction, 4000L);
                    msg = "startScoAudio is DONE, state: " + AudioStateNames.bluetoothStateName(btManager.scoState) + ", scoIsOn:" + am.isBluetoothScoOn();
                }
            }
            Log.d("RTCBluetoothManager", msg);
        }
        // Priority: SCO state 5 selects device 4, then a wired headset selects 2, then the
        // earpiece 3, and otherwise 1. For example, state 3 with no wired headset and an earpiece
        // selects 3.
        if (btManager.scoState == 5) {
            setAudioDevice(4);
        } else if (this.wiredHeadsetPlugged) {
            setAudioDevice(2);
        } else if (this.hasEarpiece) {
            setAudioDevice(3);
        } else {
            setAudioDevice(1);
        }
        Log.d("RTCAudioManager", "new selected device: " + AudioStateNames.deviceName(this.currentDevice));
    }
}
