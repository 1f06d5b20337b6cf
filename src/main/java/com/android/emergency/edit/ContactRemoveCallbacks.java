package com.android.emergency.edit;

import com.android.emergency.EmergencyContact;

/** A row's remove control asks its screen to confirm the removal. */
public interface ContactRemoveCallbacks {
    void showRemoveDialog(EmergencyContact contact);
}
