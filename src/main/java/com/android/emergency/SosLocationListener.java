/*
 * Passes each location fix this listener is registered for to SosSendSmsService.handleLocation.
 * Provider and status changes are ignored.
 */
package com.android.emergency;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Hands each GPS and network fix on to the SOS SMS service.
 */
class SosLocationListener implements LocationListener {
    private final SosSendSmsService service;

    SosLocationListener(SosSendSmsService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix goes to the service's static handler, together with the service this listener
        // was built with.
        SosSendSmsService.handleLocation(service, location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
