package com.android.emergency.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.emergency.EmergencyCallManager;
import com.android.emergency.SosCall;

/**
 * The 30 s window of an auto-dialled contact: when it ends and the call was not answered, the call
 * is hung up and auto-dial moves to the next contact (the fragment dials it when the call is gone).
 */
class CallTimeoutHandler extends Handler {
    private final EmergencyShortcutFragment fragment;

    CallTimeoutHandler(EmergencyShortcutFragment fragment) {
        super(Looper.getMainLooper());
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != EmergencyShortcutFragment.TIMEOUT) {
            return;
        }
        SosCall autoDialCall = EmergencyCallManager.getInstance().getAutoDialCall();
        if (autoDialCall == null || autoDialCall.getState() == SosCall.STATE_ACTIVE) {
            return;
        }
        Log.d("CallTimeoutHandler", "auto call timeout, hang up and dial the next contact");
        fragment.startIndex++;
        if (autoDialCall.getCall() != null) {
            autoDialCall.getCall().disconnect();
        }
    }
}
