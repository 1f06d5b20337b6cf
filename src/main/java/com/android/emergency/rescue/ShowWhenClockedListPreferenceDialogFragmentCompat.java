/*
 * A list-preference dialog whose window carries FLAG_SHOW_WHEN_LOCKED, so the choice can be made
 * over the lock screen.
 */
package com.android.emergency.rescue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.preference.ListPreferenceDialogFragmentCompat;

public class ShowWhenClockedListPreferenceDialogFragmentCompat
        extends ListPreferenceDialogFragmentCompat {
    public static ListPreferenceDialogFragmentCompat newInstance(String key) {
        final ListPreferenceDialogFragmentCompat fragment =
                new ShowWhenClockedListPreferenceDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        // ARG_KEY is the library's argument name; the base class reads the key back from it to
        // find which preference to edit.
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The flag goes on after the base class has built the dialog, because only then does its
        // window exist.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        return dialog;
    }
}
