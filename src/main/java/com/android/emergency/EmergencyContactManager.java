/*
 * Resolves a phone data URI in the contacts provider into a Contact holding name, number,
 * phonebook label, contact id and photo. getContact reads the first row by column index and loads
 * the photo with a second query on the data row named by the photo id. A missing row, a null
 * cursor, an IllegalArgumentException or a SecurityException yields an invalid Contact with null
 * fields and id -1. isValidEmergencyContact reduces that to its flag.
 */
package com.android.emergency;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.util.Log;

/**
 * Reads emergency contacts (phone data URIs, as the contact picker returns them) from the
 * contacts provider.
 */
public class EmergencyContactManager {
    private static final String TAG = "EmergencyContactManager";

    /**
     * getContact reads these by index: 0 name, 1 number, 2 contact id, 3 label, 4 photo id, so
     * reordering breaks it.
     */
    private static final String[] PHONE_PROJECTION = {
        Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID, "phonebook_label", Phone.PHOTO_ID
    };

    /** A contact read from the provider; isValid is false when the URI no longer resolves. */
    public static class Contact extends EmergencyContact {
        Contact(Uri uri, boolean isValid, String name, String phoneNumber, String phonebookLabel,
                long id, Bitmap photo) {
            super(uri, isValid, name, phoneNumber, phonebookLabel, id, photo);
        }
    }

    public static Contact getContact(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, PHONE_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String number = cursor.getString(1);
                // A null photo id becomes 0, which loadPhoto takes as no photo.
                long photoId = cursor.isNull(4) ? 0 : cursor.getLong(4);
                // A row with an empty number keeps its name and id but is marked invalid.
                // loadPhoto runs inside this try, so its caught exceptions also give the invalid
                // contact.
                return new Contact(uri, !TextUtils.isEmpty(number), cursor.getString(0), number,
                        cursor.getString(3), cursor.getLong(2), loadPhoto(context, photoId));
            }
        } catch (IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "Cannot read contact " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached on a null cursor, an empty result or a caught exception. getContact never
        // returns null.
        return new Contact(uri, false, null, null, null, -1, null);
    }

    public static boolean isValidEmergencyContact(Context context, Uri uri) {
        // A null URI gives false without any query.
        return uri != null && getContact(context, uri).isValid;
    }

    private static Bitmap loadPhoto(Context context, long photoId) {
        if (photoId <= 0) {
            return null;
        }
        // try-with-resources skips closing when query returns null.
        try (Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                new String[] {Photo.PHOTO}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                byte[] data = cursor.getBlob(0);
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        return null;
    }
}
