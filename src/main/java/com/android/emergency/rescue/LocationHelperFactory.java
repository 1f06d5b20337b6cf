/*
 * Returns a new o2 LocationHelperImpl on each call.
 */
package com.android.emergency.rescue;

import com.android.emergency.rescue.o2.LocationHelperImpl;

public class LocationHelperFactory {
    public static LocationHelper createLocationHelper() {
        return new LocationHelperImpl();
    }
}
