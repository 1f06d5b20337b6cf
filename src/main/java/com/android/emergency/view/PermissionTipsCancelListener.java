/*
 * Cancel handler for the SOS screen's permission tips dialog. It dismisses the dialog and hides
 * the activity's cover view; the screen itself stays open.
 */
package com.android.emergency.view;

import android.content.DialogInterface;

/** The SOS screen's permission tips: "cancel" closes the tips. */
class PermissionTipsCancelListener implements DialogInterface.OnClickListener {
    private final EmergencyNumberActivity activity;

    PermissionTipsCancelListener(EmergencyNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setCoverVisible(false);
    }
}
