/*
 * Answers cancel in the stop-sharing dialog: the dialog is dismissed and the activity's cover is
 * hidden, while the activity keeps running, unlike with the exit button.
 */
package com.android.emergency.view;

import android.content.DialogInterface;

/** The stop-sharing confirmation: "cancel" stays on the SOS screen. */
class StopShareCancelListener implements DialogInterface.OnClickListener {
    private final EmergencyNumberActivity activity;

    StopShareCancelListener(EmergencyNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setCoverVisible(false);
    }
}
