/*
 * Holds one process-wide LocationHelper and passes location calls on to it. init must run first:
 * before that, createResult returns null and the other calls do nothing.
 */
package com.android.emergency.rescue;

import android.app.Activity;
import android.content.Context;

public class LocationUtils {

    private static LocationHelper mLocationHelper = null;

    /**
     * synchronized, so first calls made at the same time create only one helper; later calls keep
     * the existing one.
     */
    public static synchronized void init() {
        if (mLocationHelper == null) {
            mLocationHelper = LocationHelperFactory.createLocationHelper();
        }
    }

    public static LocationHelper.LocationResult createResult() {
        if (mLocationHelper != null) {
            return mLocationHelper.createResult();
        }
        // Callers must handle null when init has not run yet.
        return null;
    }

    public static void queryLocation(Context context, LocationHelper.LocationResult result) {
        if (mLocationHelper != null) {
            mLocationHelper.queryLocation(context, result);
        }
    }

    public static void stopQuery(LocationHelper.LocationResult result) {
        if (mLocationHelper != null) {
            mLocationHelper.stopQuery(result);
        }
    }

    public static void checkLocationSettings(Activity activity,
                                             LocationHelper.CheckLocationSettingsListener listener,
                                             int requestCode) {
        if (mLocationHelper != null) {
            mLocationHelper.checkLocationSettings(activity, listener, requestCode);
        }
    }
}
