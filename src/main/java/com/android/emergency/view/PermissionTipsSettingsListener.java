/*
 * Settings button of the SOS screen's permission tips. It hides the cover view and opens this
 * app's details page in system settings.
 */
package com.android.emergency.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** The SOS screen's permission tips: "go to settings" opens the app's settings. */
class PermissionTipsSettingsListener implements DialogInterface.OnClickListener {
    private final EmergencyNumberActivity activity;

    PermissionTipsSettingsListener(EmergencyNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Unlike GoToSettingsListener, this handler does not finish the screen, so the SOS screen
        // is still there when the user returns.
        activity.setCoverVisible(false);
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
