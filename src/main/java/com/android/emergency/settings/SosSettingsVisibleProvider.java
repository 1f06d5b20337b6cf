/*
 * Answers only through call, telling a caller whether the SOS settings entry may be shown in a
 * menu or found by search; every query, type, insert, delete and update request throws
 * UnsupportedOperationException.
 */
package com.android.emergency.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.emergency.EmergencyUtils;

/**
 * Provides data for EmergencyContact,when other apps want to search it.
 */

public class SosSettingsVisibleProvider extends ContentProvider {
    private static final String TAG = "SosSettingsVisibleProvider";
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("query not supported");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("getType not supported");
    }

    /**
     * The method name picks the check: checkMenuIsSupportToShow matches the category passed as the
     * second argument, and checkResIsSupportToSearch matches the className in the extras. Either
     * match stores IS_SUPPORT as EmergencyUtils.isSosSupported. Any other method name returns
     * null, while a known name with no match, a null category or null extras returns an empty
     * bundle. Example: checkResIsSupportToSearch with className set to the
     * SosEmergencyContactSettings class, on a device with SOS support, returns IS_SUPPORT true.
     */
    @Override
    public Bundle call(String requestApi, String reqApiVersion,
            Bundle request) {
        Log.d(TAG, "call input: method=" + requestApi + ";arg=" + reqApiVersion + ";extras="
                + request);
        boolean isSupportToSearch = false;
        Bundle bundle = null;
        if ("checkMenuIsSupportToShow".equals(requestApi)
                || "checkResIsSupportToSearch".equals(requestApi)) {
            bundle = new Bundle();
            if ("checkMenuIsSupportToShow".equals(requestApi)) {
                //check categroy to Entry that is support to be shown in SosEmergencyContactSetting
                if (reqApiVersion != null) {
                    switch (reqApiVersion) {
                        case "com.android.emergency.category.sos_setting_entry":
                            if (EmergencyUtils.isSosSupported(getContext())) {
                                  isSupportToSearch = true;
                            }
                            if (isSupportToSearch) {
                                Log.d(TAG, "set IS_SUPPORT_TOSHOW true");
                                bundle.putBoolean("IS_SUPPORT", true);
                            } else {
                                Log.d(TAG, "set IS_SUPPORT_TOSHOW false");
                                bundle.putBoolean("IS_SUPPORT", false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if ("checkResIsSupportToSearch".equals(requestApi) && request != null) {
                //check Activity/Fregment that is support to be searched in SosEmergencyContactSetting
                switch (request.getString("className", "")) {
                    // A missing className key yields the default value, falls to the default
                    // branch and leaves the bundle empty.
                    case "com.android.emergency.settings.SosEmergencyContactSettings":
                        if (EmergencyUtils.isSosSupported(getContext())) {
                              isSupportToSearch = true;
                        }

                        if (isSupportToSearch) {
                            Log.d(TAG, "set IS_SUPPORT_TOSEARCH true");
                            bundle.putBoolean("IS_SUPPORT", true);
                        } else {
                            Log.d(TAG, "set IS_SUPPORT_TOSEARCH false");
                            bundle.putBoolean("IS_SUPPORT", false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return bundle;
    }

    /**
     * Marked final like delete and update, so a subclass cannot override these writes.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }
}
