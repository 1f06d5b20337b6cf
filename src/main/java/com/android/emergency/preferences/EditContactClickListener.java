/*
 * Preference click handler that opens the contact-editing activity by its explicit package and
 * class name, using the context of the entry preference it was built with.
 */
package com.android.emergency.preferences;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the screen that edits the emergency contacts.
 */
public class EditContactClickListener implements Preference.OnPreferenceClickListener {
    private final EntryContactPreference entry;

    public EditContactClickListener(EntryContactPreference entry) {
        this.entry = entry;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setClassName("com.android.emergency",
                "com.android.emergency.edit.EditContactActivity");
        entry.getContext().startActivity(intent);
        // Returning true tells the preference framework the click was handled.
        return true;
    }
}
