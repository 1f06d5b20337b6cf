package com.huawei.android.preference;

import android.preference.PreferenceFragment;
import android.widget.ListView;

/**
 * Stand-in for the vendor's PreferenceFragment extension: hands on to the framework's (hidden)
 * PreferenceFragment.getListView.
 */
public class PreferenceFragmentEx {
    public static ListView getListView(PreferenceFragment fragment) {
        return fragment.getListView();
    }
}
