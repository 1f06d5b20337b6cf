/*
 * Exposes stored emergency information through the content-provider call mechanism instead of
 * queries. A get call copies every edit-info key, plus the emergency contacts entry, from the
 * default shared preferences into a Bundle. A clear call removes those same keys. The table-style
 * methods return null or zero.
 */
package com.android.emergency.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.emergency.PreferenceKeys;

public class EmergencyProvider extends ContentProvider {
    private static final String METHOD_GET_EMERGENCY_DATA = "getEmergencyData";
    private static final String METHOD_CLEAR_EMERGENCY_DATA = "ClearEmergencyData";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (METHOD_GET_EMERGENCY_DATA.equals(method)) {
            final SharedPreferences p =
                    PreferenceManager.getDefaultSharedPreferences(getContext());

            Bundle bundle = new Bundle();
            for (String key : PreferenceKeys.KEYS_EDIT_EMERGENCY_INFO) {
                // Keys with no stored value are put as null, so the bundle holds an entry for
                // every key whether or not it was ever set.
                bundle.putString(key, p.getString(key, null));
            }
            bundle.putString("emergency_contacts",
                    p.getString("emergency_contacts", null));

            return bundle;
        } else if (METHOD_CLEAR_EMERGENCY_DATA.equals(method)) {
            // Clear does not return early; after removing the data it falls through to the
            // superclass call result.
            clearData();
        }
        return super.call(method, arg, extras);
    }

    private void clearData() {
        final SharedPreferences p =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        for (String key : PreferenceKeys.KEYS_EDIT_EMERGENCY_INFO) {
            // Each removal is committed synchronously in its own edit, so the data is gone by the
            // time call returns.
            p.edit().remove(key).commit();
        }
        p.edit().remove("emergency_contacts").commit();
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
