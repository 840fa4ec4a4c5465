package com.app.mobile;

/**
 * One call seen by TelephonyReceiver. States: 0 ringing, 1 answered, 2 outgoing, 3 incoming ended,
 * 4 outgoing ended. Types: 0 incoming, 1 outgoing, 2 missed. save() reports the state change.
 */
class CallRecord {
    public final TelephonyToolsImpl owner;
    public final String number;
    public int state;
    public int type;
    public long callId;
    public long lastCheck;
    /**
     * It is -1 until the first save, so the first report passes -1 as the previous state.
     */
    public int savedState = -1;

    CallRecord(TelephonyToolsImpl owner, String number, int state, int type) {
        this.owner = owner;
        this.number = number;
        this.state = state;
        this.type = type;
        // The creation time in ms serves as the call id; two records made in the same millisecond
        // share it.
        this.callId = System.currentTimeMillis();
        this.lastCheck = callId;
    }

    public void save() {
        TelephonyToolsImpl.onPhoneStateChanged(owner.nativeHandle, number, callId, state, savedState);
        // The next save then passes this state as the previous one.
        savedState = state;
    }
}
