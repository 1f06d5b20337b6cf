package com.android.emergency.preferences;

/**
 * Opens the emergency contacts screen, whom the SOS messages go to.
 */
public class AutoSosClickListener extends ViewContactClickListener {
    public AutoSosClickListener(EntryContactPreference entry) {
        super(entry);
    }
}
