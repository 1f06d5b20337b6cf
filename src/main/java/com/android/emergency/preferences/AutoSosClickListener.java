package com.android.emergency.preferences;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the emergency contacts screen, whom the SOS messages go to.
 */
public class AutoSosClickListener implements Preference.OnPreferenceClickListener {
    private final EntryContactPreference entry;

    public AutoSosClickListener(EntryContactPreference entry) {
        this.entry = entry;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setClassName("com.android.emergency",
                "com.android.emergency.view.ViewContactActivity");
        entry.getContext().startActivity(intent);
        return true;
    }
}
