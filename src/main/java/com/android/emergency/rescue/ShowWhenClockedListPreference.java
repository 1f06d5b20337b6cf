/*
 * Adds no behaviour to ListPreference; its type alone lets
 * EmergencyRescueSettingFragment.onDisplayPreferenceDialog open a dialog that can show over the
 * lock screen. The four constructors pass straight to the matching super constructors, so it can
 * be inflated from XML.
 */
package com.android.emergency.rescue;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class ShowWhenClockedListPreference extends ListPreference {
    public ShowWhenClockedListPreference(Context context, AttributeSet attrs,
                                         int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ShowWhenClockedListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShowWhenClockedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowWhenClockedListPreference(Context context) {
        super(context);
    }
}
