/*
 * A row that stores nothing in SharedPreferences. It looks up one contact from its URI once, in
 * the constructor, and writes that contact's name, number and photo into its layout each time the
 * view is bound.
 */
package com.android.emergency.preferences;

import android.content.Context;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.emergency.EmergencyContactManager;
import com.android.emergency.R;

/**
 * One emergency contact row: name, number and photo (or the default avatar).
 */
public class ContactPreference extends Preference {
    private final Uri mUri;
    /**
     * Fetched once at construction, so later changes to the contact show only in a newly built
     * row.
     */
    private final EmergencyContactManager.Contact mContact;

    /** A clickable row reacts to taps (through its click listener); others only show. */
    public ContactPreference(Context context, Uri uri, boolean clickable) {
        super(context);
        mUri = uri;
        mContact = EmergencyContactManager.getContact(context, uri);
        setLayoutResource(R.layout.preference_item_contact);
        setPersistent(false);
        // Selectable only when the row is clickable. Rows built with false ignore taps.
        setSelectable(clickable);
    }

    public Uri getUri() {
        return mUri;
    }

    public String getPhoneNumber() {
        return mContact.getPhoneNumber();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ((TextView) view.findViewById(R.id.double_title)).setText(mContact.getName());
        ((TextView) view.findViewById(R.id.double_summary)).setText(mContact.getPhoneNumber());
        ImageView image = view.findViewById(R.id.preference_image);
        image.setImageBitmap(mContact.getPhoto());
        // With no photo, the image view is removed from the layout instead of being left empty.
        image.setVisibility(mContact.getPhoto() != null ? View.VISIBLE : View.GONE);
        // This row never shows the layout's remove button.
        view.findViewById(R.id.remove_contact).setVisibility(View.GONE);
    }
}
