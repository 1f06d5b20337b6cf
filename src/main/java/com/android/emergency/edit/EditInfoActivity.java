package com.android.emergency.edit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.android.emergency.R;

/**
 * Answers android.settings.EDIT_EMERGENCY_INFO: one text row per key of
 * PreferenceKeys.KEYS_EDIT_EMERGENCY_INFO, stored under that key in the default
 * SharedPreferences, which the info screen and EmergencyProvider read.
 */
public class EditInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new EditInfoFragment())
                    .commit();
        }
    }

    /** The rows of R.xml.edit_emergency_info. */
    public static class EditInfoFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.edit_emergency_info, rootKey);
        }
    }
}
