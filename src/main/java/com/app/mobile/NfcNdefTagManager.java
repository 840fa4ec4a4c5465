/*
 * Runs active NFC scanning for NDEF tags on the app's single activity and reports results to
 * native code through a stored handle. startActiveScanning sets the scanning flag, installs the
 * tag handler and lifecycle listener, enables foreground dispatch and shows a cancel popup. While
 * scanning, the listener turns dispatch off on pause and back on on resume. The handler wraps each
 * delivered tag in an NdefTag, stores it as the last scanned tag and calls NativeOnNdefTagScanned.
 * shutDownActiveScanning undoes all of this and calls NativeOnActiveScanningShutDown.
 */
package com.app.mobile;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Parcelable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.e1c.mobile.nfc.ndef.NdefTag;
import com.ndu.IE2024timing.R;

public class NfcNdefTagManager {

    /**
     * Opaque handle passed back unchanged to both native callbacks; it has to be set through
     * setNativeObject before a tag arrives or a scan is shut down.
     */
    public static long nativeObject;
    public static PopupWindow popupWindow;
    /**
     * True from startActiveScanning until shutDownActiveScanning; shutDown does nothing while it
     * is false, and the lifecycle listener leaves dispatch alone then.
     */
    public static boolean scanning;
    public static NdefTag lastScannedTag;

    public static final NfcAdapter adapter;
    public static final LifecycleCallbacks activityListener;
    public static final TagHandler tagHandler;

    public static native void NativeOnNdefTagScanned(long nativeObject, int maxSize);
    public static native void NativeOnActiveScanningShutDown(long nativeObject);

    static {
        // Null on a device without NFC, so every availability check and dispatch call tests for
        // null first.
        adapter = NfcAdapter.getDefaultAdapter(App.sActivity);
        activityListener = new NfcNdefActivityListener();
        tagHandler = new NfcNdefTagHandler();
    }

    public static boolean activeScanningSupported() {
        return checkNFCAvailability();
    }

    public static boolean backgroundScanningSupported() {
        return checkNFCAvailability();
    }

    private static boolean checkNFCAvailability() {
        return adapter != null && adapter.isEnabled();
    }

    private static void disableForegroundDispatch() {
        if (adapter != null) {
            adapter.disableForegroundDispatch(App.sActivity);
        }
    }

    private static void enableForegroundDispatch() {
        if (adapter != null) {
            App activity = App.sActivity;
            Intent intent = new Intent(activity, App.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From API 31 a PendingIntent has to state its mutability; this one is mutable so the
            // system can add the tag extras to the intent it delivers.
            int flags = (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
            IntentFilter[] intentFilters = new IntentFilter[] {
                    new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
            };

            // Each inner array is one alternative, so a tag matches if it offers either the NDEF
            // or the NDEF-formatable technology.
            String[][] techListsArray = new String[][] { new String[] { NdefTag.NDEF_CLASS_NAME},
                    new String[] { NdefTag.NDEF_FORMATABLE_CLASS_NAME}};
            adapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techListsArray);
        }
    }

    public static NdefTag getLastScannedNdefTag() {
        return lastScannedTag;
    }

    public static long getNativeObject() {
        return nativeObject;
    }

    public static void resumeForegroundDispatch() {
        enableForegroundDispatch();
    }

    public static void setLastScannedNdefTag(NdefTag ndefTag) {
        lastScannedTag = ndefTag;
    }

    public static void setNativeObject(long v) {
        nativeObject = v;
    }

    /**
     * Reports the shutdown to native code before the popup closes; the popup reference is cleared
     * only when the popup was still showing.
     */
    public static synchronized void shutDownActiveScanning() {
        if (scanning) {
            scanning = false;
            App.sActivity.removeLifecycleCallbacks(activityListener);
            App.sActivity.removeNfcTagHandler();
            disableForegroundDispatch();
            NativeOnActiveScanningShutDown(nativeObject);
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public static void suspendForegroundDispatch() {
        disableForegroundDispatch();
    }

    public static void startActiveScanning(final String inputMessage) {
        if (scanning) {
            // A restart ends the previous session first, so native code gets a shutdown call
            // before the new session begins.
            shutDownActiveScanning();
        }

        scanning = true;
        App.sActivity.setNfcTagHandler(tagHandler);
        // Removing before adding keeps the listener from being registered twice when a scan is
        // restarted.
        App.sActivity.removeLifecycleCallbacks(activityListener);
        App.sActivity.addLifecycleCallbacks(activityListener);

        // Activate ForegroundDispatch
        enableForegroundDispatch();

        Point outSize = new Point();
        Display defaultDisplay = App.sActivity.getWindowManager().getDefaultDisplay();
        defaultDisplay.getSize(outSize);

        int minDim = Math.min(outSize.x, outSize.y);
        // The popup is a square 30 px narrower than the shorter screen side; for example, a
        // 1080x2340 display gives 1050x1050.
        int PopUpWindowSize = minDim - 30;
        View popupView = LayoutInflater.from(App.sActivity).inflate(R.layout.nfc_popup, null);
        popupWindow = new PopupWindow(popupView, PopUpWindowSize, PopUpWindowSize, true);
        popupWindow.setAnimationStyle(R.style.Animation_AppCompat_DropDownUp);
        popupWindow.setOnDismissListener(new PopupDismissListener());

        TextView readyToScanTextView = popupView.findViewById(R.id.NFCSessionReadyToScanText);
        readyToScanTextView.setText(Utils.NativeLoadString("IDS_NFCTOOLS_ANDROID_READYTOSCAN"));

        TextView textView = popupView.findViewById(R.id.NFCSessionAlertMessage);
        textView.setText(inputMessage);

        Button button = popupView.findViewById(R.id.NFCSessionCancelButton);
        button.setOnClickListener(new NfcPopupCancelListener());
        button.setText(Utils.NativeLoadString("IDS_NFCTOOLS_ANDROID_CANCELSCAN"));

        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
    }

    public static class NfcNdefActivityListener implements LifecycleCallbacks {
        public NfcNdefActivityListener(){
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onResume() {
            if (scanning) {
                resumeForegroundDispatch();
            }
        }

        @Override
        public void onPause() {
            if (scanning) {
                suspendForegroundDispatch();
            }
        }

        @Override
        public void onRotate() {
        }

        @Override
        public void onDestroy() {
        }
    }

    public static class NfcNdefTagHandler implements TagHandler {
        public NfcNdefTagHandler() {
        }

        @Override
        public void handleTag(Tag tag, Parcelable[] rawMessages) {
            // Only the first NDEF message is kept; a tag delivered without messages yields an
            // NdefTag with a null message.
            NdefMessage msgToSend = rawMessages != null ? (NdefMessage)rawMessages[0] : null;
            NfcNdefTagManager.setLastScannedNdefTag(new NdefTag(tag, msgToSend));
            // Native code gets the tag's capacity from getMaxSize and can fetch the stored tag
            // through getLastScannedNdefTag.
            NfcNdefTagManager.NativeOnNdefTagScanned(NfcNdefTagManager.nativeObject, NfcNdefTagManager.getLastScannedNdefTag().getMaxSize());
        }
    }

    public static boolean writeOnTagSupported() {
        return checkNFCAvailability();
    }
}
