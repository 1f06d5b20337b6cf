package com.android.emergency.settings;

import android.content.DialogInterface;

/**
 * The permission-tips dialog's Cancel button: the SOS SMS switch stays off.
 */
public class PermissionTipsCancelListener implements DialogInterface.OnClickListener {
    private final SosEmergencySettingsFragment fragment;

    public PermissionTipsCancelListener(SosEmergencySettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.autoSendSosSmsSwitch.setChecked(false);
    }
}
