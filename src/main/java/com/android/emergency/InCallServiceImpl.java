/*
 * Receives call events from the telecom framework and passes each added or removed call to the
 * EmergencyCallManager singleton, while the other callbacks only write a log line.
 */
package com.android.emergency;

import android.content.Intent;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.util.Log;

public class InCallServiceImpl extends InCallService {
    @Override
    public void onBringToForeground(boolean showDialpad) {
        Log.d("EmergencyInfo-InCallServiceImpl", "onBringToForeground");
    }

    @Override
    public void onCallAdded(Call call) {
        Log.d("EmergencyInfo-InCallServiceImpl", "onCallAdded call");
        EmergencyCallManager.getInstance().addCall(call);
    }

    @Override
    public void onCallRemoved(Call call) {
        Log.d("EmergencyInfo-InCallServiceImpl", "onCallRemoved call");
        EmergencyCallManager.getInstance().removeCall(call);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        Log.d("EmergencyInfo-InCallServiceImpl", "onCallAudioStateChanged");
    }

    @Override
    public void onCanAddCallChanged(boolean canAddCall) {
        Log.d("EmergencyInfo-InCallServiceImpl", "onCanAddCallChanged canAddCall");
    }

    @Override
    public void onSilenceRinger() {
        Log.d("EmergencyInfo-InCallServiceImpl", "onSilenceRinger");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("EmergencyInfo-InCallServiceImpl", "onBind intent");
        // The base InCallService binder is returned so that telecom can deliver the call callbacks
        // above.
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("EmergencyInfo-InCallServiceImpl", "onUnbind intent");
        super.onUnbind(intent);
        // Returning false means onRebind will not be called when a client binds again, and
        // super.onUnbind still runs before that.
        return false;
    }
}
