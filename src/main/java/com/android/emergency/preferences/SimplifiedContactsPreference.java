/*
 * Adds one ContactPreference per lookup URI, each given a ContactClickListener, for the simplified
 * settings mode, and restyles its bound category view with a gray background and light title text.
 */
package com.android.emergency.preferences;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.emergency.R;

/**
 * Emergency contacts preference shown in the simplified mode settings.
 */
public class SimplifiedContactsPreference extends EmergencyContactsPreference {
    public SimplifiedContactsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void addContactPreference(Uri contactLookupUri) {
        // Every contact added here passes true as the third argument, and the preference gets its
        // click listener before it joins the group.
        ContactPreference preference = new ContactPreference(getContext(), contactLookupUri, true);
        setContactClickListener(preference);
        addPreference(preference);
    }

    @Override
    protected final void setContactClickListener(ContactPreference preference) {
        preference.setOnPreferenceClickListener(new ContactClickListener(this, preference));
    }

    @Override
    protected void onBindView(View view) {
        // A null view returns before super.onBindView, so neither binding nor styling happens.
        if (view == null) {
            return;
        }
        super.onBindView(view);
        TextView title = (TextView)view.findViewById(R.id.category_title);
        title.setText(getTitle());
        title.setTextColor(getContext().getResources().
                getColor(R.color.emergency_numbers_text_light));
        view.setBackgroundResource(R.drawable.preference_category_backgound_gray);
    }

}
