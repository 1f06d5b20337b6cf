/*
 * Agree button of the SOS privacy statement dialog. It records the agreement through the contact
 * settings and then closes the dialog.
 */
package com.android.emergency.view;

import android.content.DialogInterface;

import com.android.emergency.settings.SosEmergencyContactSettings;

/** The privacy update: "agree" stores the agreement. */
class PrivacyAgreeListener implements DialogInterface.OnClickListener {
    private final EmergencyNumberActivity activity;

    PrivacyAgreeListener(EmergencyNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The agreement is saved with the application context before the dialog closes.
        SosEmergencyContactSettings.setSosPrivacyStatementAgreed(activity.getApplicationContext(), true);
        dialog.dismiss();
    }
}
