/*
 * Wraps one telecom Call for the SOS screen and keeps its state as one of the constants below. The
 * constructor reads the dial type from the call's intent extras, translates the current state and
 * registers a Call.Callback. Each telecom change then runs updateState, which tells the listener
 * only when the translated state differs. release unregisters that callback.
 */
package com.android.emergency;

import android.os.Bundle;
import android.telecom.Call;

/**
 * One call of the SOS screen: wraps the telecom Call and tells its listener the call's state as
 * one of the states below.
 */
public class SosCall {
    /**
     * translateState only produces CONNECTING, SELECT_PHONE_ACCOUNT, DIALING, PULLING, INCOMING,
     * ACTIVE, ONHOLD, DISCONNECTED, DISCONNECTING and INVALID.
     */
    public static final int STATE_INVALID = 0;
    public static final int STATE_NEW = 1;
    public static final int STATE_IDLE = 2;
    public static final int STATE_ACTIVE = 3;
    public static final int STATE_INCOMING = 4;
    public static final int STATE_CALL_WAITING = 5;
    public static final int STATE_DIALING = 6;
    public static final int STATE_REDIALING = 7;
    public static final int STATE_ONHOLD = 8;
    public static final int STATE_DISCONNECTING = 9;
    public static final int STATE_DISCONNECTED = 10;
    public static final int STATE_SELECT_PHONE_ACCOUNT = 12;
    public static final int STATE_CONNECTING = 13;
    public static final int STATE_PULLING = 15;

    /** Dial type extra of the call: 1 auto dial, 2 manual dial. */
    public static final String EXTRA_DIAL_TYPE = "sos_emergency_dial_type";

    private final Call call;
    private int state;
    private int dialType;
    private SosCallListener listener;

    private final Call.Callback callback = new Call.Callback() {
        @Override
        public void onStateChanged(Call changed, int newState) {
            updateState();
        }
    };

    public SosCall(Call call) {
        this.call = call;
        Bundle extras = call.getDetails() != null ? call.getDetails().getIntentExtras() : null;
        // With no details, no extras or no extra set, the dial type is 2, a manual dial.
        dialType = extras != null ? extras.getInt(EXTRA_DIAL_TYPE, 2) : 2;
        state = translateState(call.getState());
        call.registerCallback(callback);
    }

    static int translateState(int telecomState) {
        switch (telecomState) {
            // Telecom NEW and CONNECTING both become STATE_CONNECTING, so a NEW to CONNECTING
            // change is not reported to the listener.
            case Call.STATE_NEW:
            case Call.STATE_CONNECTING:
                return STATE_CONNECTING;
            case Call.STATE_SELECT_PHONE_ACCOUNT:
                return STATE_SELECT_PHONE_ACCOUNT;
            case Call.STATE_DIALING:
                return STATE_DIALING;
            case Call.STATE_PULLING_CALL:
                return STATE_PULLING;
            case Call.STATE_RINGING:
                return STATE_INCOMING;
            case Call.STATE_ACTIVE:
                return STATE_ACTIVE;
            case Call.STATE_HOLDING:
                return STATE_ONHOLD;
            case Call.STATE_DISCONNECTED:
                return STATE_DISCONNECTED;
            case Call.STATE_DISCONNECTING:
                return STATE_DISCONNECTING;
            // Any telecom state not listed above becomes STATE_INVALID.
            default:
                return STATE_INVALID;
        }
    }

    /** Reads the call's state again and tells the listener when it changed. */
    void updateState() {
        int oldState = state;
        state = translateState(call.getState());
        // For example, DIALING (6) to ACTIVE (3) calls onStateChanged(6, 3). Changes that arrive
        // before a listener is set are recorded but not reported.
        if (oldState != state && listener != null) {
            listener.onStateChanged(oldState, state);
        }
    }

    public Call getCall() {
        return call;
    }

    public String getNumber() {
        // Returns "" rather than null when there are no details, no handle or no scheme-specific
        // part.
        if (call.getDetails() == null || call.getDetails().getHandle() == null) {
            return "";
        }
        String number = call.getDetails().getHandle().getSchemeSpecificPart();
        return number != null ? number : "";
    }

    public int getState() {
        return state;
    }

    public boolean isOutgoingCall() {
        return call.getDetails() != null
                && call.getDetails().getCallDirection() == Call.Details.DIRECTION_OUTGOING;
    }

    public boolean isAutoDial() {
        return dialType == 1;
    }

    public void setDialType(int dialType) {
        this.dialType = dialType;
    }

    public void setListener(SosCallListener listener) {
        this.listener = listener;
    }

    /** The call is gone: no more state changes are followed. */
    void release() {
        call.unregisterCallback(callback);
    }
}
