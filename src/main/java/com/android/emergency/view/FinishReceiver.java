/*
 * Broadcast receiver tied to one activity that finishes it on any broadcast it receives. It checks
 * neither the action nor the extras, so whatever it is registered for closes the screen.
 */
package com.android.emergency.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Closes its screen on the local broadcast com.android.emergency.action.sos.FinishActivity. */
class FinishReceiver extends BroadcastReceiver {
    private final Activity mActivity;

    FinishReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mActivity.finish();
    }
}
