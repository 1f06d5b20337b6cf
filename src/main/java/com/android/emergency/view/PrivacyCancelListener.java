package com.android.emergency.view;

import android.content.DialogInterface;

import com.android.emergency.ReminderManager;
import com.android.emergency.settings.SosEmergencyContactSettings;

/**
 * The privacy update: "cancel" means no agreement, so the SOS SMS is no longer sent automatically,
 * and this session's sending, started before the question, stops too.
 */
class PrivacyCancelListener implements DialogInterface.OnClickListener {
    private final EmergencyNumberActivity activity;

    PrivacyCancelListener(EmergencyNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SosEmergencyContactSettings.setAutoSendSosSmsEnabled(activity.getApplicationContext(), false);
        ReminderManager.getInstance().stopSendSosSms();
        dialog.dismiss();
    }
}
