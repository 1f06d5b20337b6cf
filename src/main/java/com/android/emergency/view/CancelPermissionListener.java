package com.android.emergency.view;

import android.content.DialogInterface;

/** The countdown's permission tips: "cancel" closes the tips, the countdown goes on. */
class CancelPermissionListener implements DialogInterface.OnClickListener {
    private final ViewCountDownActivity activity;

    CancelPermissionListener(ViewCountDownActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setCoverVisible(false);
    }
}
