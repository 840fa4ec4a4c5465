/*
 * Maps the int codes of call audio devices and Bluetooth headset states to fixed names for
 * logging.
 */
package util;

/**
 * Log names of the call audio devices and of the Bluetooth headset states.
 */
public final class AudioStateNames {
    private AudioStateNames() {
    }

    public static String deviceName(int device) {
        switch (device) {
            case 1: return "SPEAKER_PHONE";
            case 2: return "WIRED_HEADSET";
            case 3: return "EARPIECE";
            case 4: return "BLUETOOTH";
            case 5: return "NONE";
            // Any other code, including 0, gives the text "null", not a null reference.
            default: return "null";
        }
    }

    public static String bluetoothStateName(int state) {
        switch (state) {
            case 1: return "HEADSET_UNAVAILABLE";
            case 2: return "HEADSET_AVAILABLE";
            case 3: return "SCO_CONNECTING";
            case 4: return "SCO_DISCONNECTING";
            case 5: return "SCO_CONNECTED";
            case 6: return "UNINITIALIZED";
            // Same fallback as deviceName; the state codes here run from 1 to 6.
            default: return "null";
        }
    }
}
