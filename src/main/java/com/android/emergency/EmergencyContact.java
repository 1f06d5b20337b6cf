package com.android.emergency;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One emergency contact as read from the contacts provider: the phone data row at its URI.
 */
public class EmergencyContact {
    /** Whether the URI still points at a phone number in the contacts provider. */
    public final boolean isValid;
    private final Uri mUri;
    private final String mName;
    private final String mPhoneNumber;
    private final String mPhonebookLabel;
    private final long mId;
    private final Bitmap mPhoto;

    public EmergencyContact(Uri uri, boolean isValid, String name, String phoneNumber,
            String phonebookLabel, long id, Bitmap photo) {
        mUri = uri;
        this.isValid = isValid;
        mName = name;
        mPhoneNumber = phoneNumber;
        mPhonebookLabel = phonebookLabel;
        mId = id;
        mPhoto = photo;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getName() {
        return mName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getPhonebookLabel() {
        return mPhonebookLabel;
    }

    /** The id of the contact the phone row belongs to. */
    public long getId() {
        return mId;
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }
}
