package com.android.emergency.rescue;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

/**
 * Location access used by emergency rescue:
 * createResult gives you a {@link LocationResult}
 * queryLocation requests it to deliver the location for us
 * stopQuery ends the query
 * checkLocationSettings tells us whether the location settings are eligible
 */
public interface LocationHelper {

    /**
     * The result is created by the helper and then passed to queryLocation and stopQuery.
     */
    LocationResult createResult();

    void queryLocation(Context context, LocationResult result);

    void stopQuery(LocationResult result);

    /**
     * The outcome arrives through the listener; requestCode is passed through from the caller.
     */
    void checkLocationSettings(Activity activity, CheckLocationSettingsListener listener, int requestCode);

    interface LocationResult {

        Location getLocation();

        String getAddress();

        void setInterval(int interval);

        void setLocationListener(LocationChangeListener listener);

        void setIsOnce( boolean isOnce);
    }

    interface LocationChangeListener {
        void locationChanged(String address, Location location);
    }

    interface CheckLocationSettingsListener {

        void onSuccess();

        void onActivityRequest();

        void onFailure(String error);
    }
}
