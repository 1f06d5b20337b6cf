/*
 * Cancel handler for the dialog shown when contacts could not be added. It clears whichever of the
 * fragment's pending flags is set and unchecks the matching switch: the SOS SMS switch or the
 * auto-dial switch.
 */
package com.android.emergency.settings;

import android.content.DialogInterface;

/**
 * The "unable" dialog's Cancel button: the switch that waited for contacts stays off.
 */
public class ContactFailCancelListener implements DialogInterface.OnClickListener {
    private final SosEmergencySettingsFragment fragment;

    public ContactFailCancelListener(SosEmergencySettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The two flags are checked separately, so if both requests were waiting, both switches
        // are turned off.
        if (fragment.addEmergencyContactPending) {
            fragment.addEmergencyContactPending = false;
            fragment.autoSendSosSmsSwitch.setChecked(false);
        }
        if (fragment.addDialContactPending) {
            fragment.addDialContactPending = false;
            fragment.autoDialSosNumberSwitch.setChecked(false);
        }
    }
}
