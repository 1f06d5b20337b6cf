package com.android.emergency.preferences;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.emergency.EmergencyUtils;
import com.ixlalor.emergency.OnePlusEmergencyActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The emergency contacts group: one {@link ContactPreference} per stored contact. The contacts
 * are stored under this preference's key in the default SharedPreferences, as phone data URIs
 * joined by "|".
 */
public class EmergencyContactsPreference extends PreferenceCategory {
    private static final String SEPARATOR = "|";

    private List<Uri> mContactUris = new ArrayList<>();

    public EmergencyContactsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String serialize(List<Uri> contactUris) {
        return TextUtils.join(SEPARATOR, contactUris);
    }

    /**
     * Splits the stored string and keeps the URIs of valid contacts, in their order (the info
     * screen's parsing).
     */
    public static List<Uri> deserializeAndFilter(String key, Context context,
            String contactsString) {
        return OnePlusEmergencyActivity.deserializeAndFilter(key, context, contactsString);
    }

    public List<Uri> getContactUris() {
        return Collections.unmodifiableList(mContactUris);
    }

    public boolean isEmpty() {
        return mContactUris.isEmpty();
    }

    /** Adds a picked contact at the end and stores the list; a contact already listed is kept. */
    public void addContact(Uri contactUri) {
        if (mContactUris.contains(contactUri)) {
            return;
        }
        mContactUris.add(contactUri);
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(getKey(), serialize(mContactUris)).apply();
        addContactPreference(contactUri);
    }

    /** Reloads the stored contacts and rebuilds the rows. */
    public void refreshContacts() {
        mContactUris = EmergencyUtils.getEmergencyContacts(getContext());
        removeAll();
        for (Uri contactUri : mContactUris) {
            addContactPreference(contactUri);
        }
    }

    protected void addContactPreference(Uri contactUri) {
        ContactPreference preference = new ContactPreference(getContext(), contactUri, false);
        setContactClickListener(preference);
        addPreference(preference);
    }

    /** Rows of this list have no click action; subclasses give them one. */
    protected void setContactClickListener(ContactPreference preference) {
    }
}
