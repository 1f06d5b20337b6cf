/*
 * Settings button of the countdown's permission tips. It stops the countdown, hides the cover
 * view, opens this app's details page in system settings, and closes the countdown screen.
 */
package com.android.emergency.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** The countdown's permission tips: "go to settings" stops the countdown and opens the app's settings. */
class GoToSettingsListener implements DialogInterface.OnClickListener {
    private final ViewCountDownActivity activity;

    GoToSettingsListener(ViewCountDownActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The timer is cancelled first, so the countdown cannot open the SOS screen while the user
        // is in settings.
        activity.cancelTimer();
        activity.setCoverVisible(false);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
        // The countdown screen is closed, so returning from settings does not resume the
        // countdown.
        activity.finish();
    }
}
