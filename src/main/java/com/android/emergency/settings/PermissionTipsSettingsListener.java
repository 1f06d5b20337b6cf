package com.android.emergency.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The permission-tips dialog's Settings button: opens this app's details in the system settings,
 * where the permissions are granted.
 */
public class PermissionTipsSettingsListener implements DialogInterface.OnClickListener {
    private final SosEmergencySettingsFragment fragment;

    public PermissionTipsSettingsListener(SosEmergencySettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
    }
}
