/*
 * Click handler that calls the number of one contact row. It builds a tel: URI from the row's
 * number, starts the call from the list's context, and logs a metrics event only after the start
 * returns without an exception.
 */
package com.android.emergency.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.Log;

import com.huawei.internal.logging.MetricsEventEx;
import com.huawei.internal.logging.MetricsLoggerEx;

/**
 * Calls the tapped emergency contact.
 */
public class ContactClickListener implements Preference.OnPreferenceClickListener {
    private final EmergencyContactsPreference mContactsPreference;
    private final ContactPreference mContactPreference;

    public ContactClickListener(EmergencyContactsPreference contactsPreference,
            ContactPreference contactPreference) {
        mContactsPreference = contactsPreference;
        mContactPreference = contactPreference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_CALL,
                Uri.fromParts("tel", mContactPreference.getPhoneNumber(), null));
        // NEW_TASK lets the call start even when the preference's context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContactsPreference.getContext().startActivity(intent);
            MetricsLoggerEx.action(mContactsPreference.getContext(),
                    MetricsEventEx.getActionCallEmergencyContact());
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e("ContactClickListener", "Cannot call the contact", e);
        }
        // Returning true marks the click as handled, including when the call could not start.
        return true;
    }
}
