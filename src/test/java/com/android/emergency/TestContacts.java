package com.android.emergency;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.contacts.ContactsProviderStandIn;

/** Test helper: the contacts provider stand-in, its contacts and the stored contact list. */
public final class TestContacts {
    private TestContacts() {
    }

    /** Sets the contacts provider stand-in up for ContactsContract.AUTHORITY. */
    public static void register() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with one phone number; returns its phone data URI, as the picker does. */
    public static Uri add(String name, String number) {
        Uri contact = insert("contacts", name);
        return insertData(ContentUris.parseId(contact), Phone.CONTENT_ITEM_TYPE, "data1", number);
    }

    /** Gives the owner a profile contact, with a photo (PNG or JPEG bytes) when one is given. */
    public static Uri setProfile(String name, byte[] photo) {
        Uri profile = insert("profile", name);
        if (photo != null) {
            insertData(ContentUris.parseId(profile), Photo.CONTENT_ITEM_TYPE, "data15", photo);
        }
        return profile;
    }

    /** Stores the contacts as the app keeps them: "emergency_contacts", joined by "|". */
    public static void store(Context context, Uri... uris) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("emergency_contacts", TextUtils.join("|", uris)).commit();
    }

    /** The stored contacts string, "" when none. */
    public static String stored(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("emergency_contacts", "");
    }

    private static Uri insert(String path, String name) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        return resolve(path, values);
    }

    private static Uri insertData(long contactId, String mimeType, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", mimeType);
        if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else {
            values.put(column, (String) value);
        }
        return resolve("data", values);
    }

    private static Uri resolve(String path, ContentValues values) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getContentResolver().insert(
                Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, path), values);
    }
}
