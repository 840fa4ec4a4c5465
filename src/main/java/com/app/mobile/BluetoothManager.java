/*
 * Manages Bluetooth headset SCO audio for an RtcAudioManager through a numeric scoState. start()
 * runs only from state 6: it resets headset, adapter and retries, checks Bluetooth and off-call
 * SCO support, requests the headset profile proxy and registers a receiver for headset connection
 * and audio changes, then moves to state 1. stop() acts only in states 3 or 5, cancelling the
 * pending timeoutAction on the main-thread handler, turning SCO off and moving to state 4.
 */
package com.app.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import util.AudioStateNames;

public final class BluetoothManager {
    public BluetoothAdapter adapter;
    public final AudioManager audioManager;
    public BluetoothHeadset headset;
    public final RtcAudioManager listener;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int retries = 0;
    /**
     * 6 is the state start() requires; each failing check in start() leaves it at 6, so start()
     * can be called again.
     */
    public int scoState = 6;
    public HeadsetReceiver scoReceiver;
    public final BluetoothProfileListener profileListener = new BluetoothProfileListener(this);
    public final UiRunnable timeoutAction = new UiRunnable(2, this);

    public BluetoothManager(RtcAudioManager rtcAudioManager) {
        this.audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
        this.listener = rtcAudioManager;
    }

    public final void start() {
        if (this.scoState != 6) {
            Log.w("RTCBluetoothManager", "Invalid BT state: " + AudioStateNames.bluetoothStateName(this.scoState));
            return;
        }
        this.headset = null;
        // getDefaultAdapter returns null on devices without Bluetooth, which the first check below
        // handles.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.retries = 0;
        if (this.adapter == null) {
            Log.w("RTCBluetoothManager", "Bluetooth ISN'T SUPPORTED");
        } else if (!this.audioManager.isBluetoothScoAvailableOffCall()) {
            Log.e("RTCBluetoothManager", "Bluetooth SCO is NOT AVAILABLE OFF CALL");
        } else if (!this.adapter.getProfileProxy(App.sActivity.getApplicationContext(), this.profileListener, BluetoothProfile.HEADSET)) {
            Log.e("RTCBluetoothManager", "bluetooth.getAdapterProxy FAILED");
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            HeadsetReceiver receiver = new HeadsetReceiver(1, this);
            this.scoReceiver = receiver;
            App.sActivity.getApplicationContext().registerReceiver(receiver, filter);
            // State 1 is set only after the proxy request succeeded and the receiver is
            // registered.
            this.scoState = 1;
        }
    }

    public final void stop() {
        String msg;
        Log.d("RTCBluetoothManager", "stopScoAudio state: " + AudioStateNames.bluetoothStateName(this.scoState) + ", scoIsOn:" + this.audioManager.isBluetoothScoOn());
        // Only states 3 and 5 are torn down; any other state just logs.
        if (this.scoState == 3 || this.scoState == 5) {
            Log.d("RTCBluetoothManager", "cancelTimer");
            this.handler.removeCallbacks(this.timeoutAction);
            this.audioManager.stopBluetoothSco();
            this.audioManager.setBluetoothScoOn(false);
            this.scoState = 4;
            msg = "stopScoAudio is DONE, state: " + AudioStateNames.bluetoothStateName(this.scoState) + ", scoIsOn:" + this.audioManager.isBluetoothScoOn();
        } else {
            msg = "startSco ISN'T DONE: Sco is not Connected/Connecting";
        }
        Log.d("RTCBluetoothManager", msg);
    }
}
