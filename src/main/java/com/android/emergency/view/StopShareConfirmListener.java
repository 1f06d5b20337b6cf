/*
 * Answers exit in the stop-sharing dialog: it hides the activity's cover, runs the SOS exit
 * handling when the stored exit state is 0, then finishes the activity.
 */
package com.android.emergency.view;

import android.content.DialogInterface;

import com.android.emergency.EmergencyUtils;

/** The stop-sharing confirmation: "exit" leaves the SOS screen as its cancel does. */
class StopShareConfirmListener implements DialogInterface.OnClickListener {
    private final EmergencyNumberActivity activity;

    StopShareConfirmListener(EmergencyNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setCoverVisible(false);
        // Any other exit state skips the handling, but the screen is still finished below.
        if (EmergencyUtils.getSosExitState(activity.getApplicationContext()) == 0) {
            EmergencyUtils.handleSosExit(activity);
        }
        activity.finish();
    }
}
