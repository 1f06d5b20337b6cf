/*
 * Builds the simplified-info preference list from XML, fills the numbers row's summary once at
 * creation, and refreshes the contacts row each time the fragment resumes.
 */
package com.android.emergency.view;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.android.emergency.EmergencyNumberManager;
import com.android.emergency.R;
import com.android.emergency.preferences.EmergencyContactsPreference;

/**
 * The list of ViewSimplifiedInfoActivity: the stored emergency contacts
 * (SimplifiedContactsPreference) and the emergency numbers (EmergencyNumberPreference).
 */
public class ViewSimplifiedInfoFragment extends PreferenceFragment {
    private EmergencyContactsPreference contactsPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.view_simplified_info);
        // The XML must declare this key with an EmergencyContactsPreference, or the cast here or
        // the refresh in onResume throws.
        contactsPreference = (EmergencyContactsPreference) findPreference("emergency_contacts");
        findPreference("emergency_numbers").setSummary(EmergencyNumberManager
                .getInstance(getActivity().getApplicationContext()).getEmergencyNumbers());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so contact changes made while the screen was away show when it
        // returns.
        contactsPreference.refreshContacts();
    }
}
