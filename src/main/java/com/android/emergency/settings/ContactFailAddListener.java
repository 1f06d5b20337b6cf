package com.android.emergency.settings;

import android.content.DialogInterface;

/**
 * The "unable" dialog's Add button: opens the contacts screen again; the switch still waiting
 * for contacts is decided when it returns.
 */
public class ContactFailAddListener implements DialogInterface.OnClickListener {
    private final SosEmergencySettingsFragment fragment;

    public ContactFailAddListener(SosEmergencySettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.startViewContactActivity();
    }
}
