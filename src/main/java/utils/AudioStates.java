package utils;

import util.AppUtils;

/** Log name of a Bluetooth headset state. */
public final class AudioStates {
    private AudioStates() {
    }

    public static String describe(int state) {
        return AppUtils.bluetoothStateName(state);
    }
}
