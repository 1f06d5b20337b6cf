/*
 * Stand-in for the vendor's online location-to-address task com.huawei.b.a (device library, not in
 * any registry): resolves a location through the platform's android.location.Geocoder and answers
 * the SOS SMS service's callback; a() says whether that lookup is available.
 */
package com.huawei.b;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.android.emergency.SosNetworkCallback;

import java.io.IOException;
import java.util.List;

public class a implements Runnable {
    private final SosNetworkCallback callback;
    private final Context context;
    private final Location location;

    public a(SosNetworkCallback callback, Context context, Location location) {
        this.callback = callback;
        this.context = context;
        this.location = location;
    }

    public static boolean a() {
        return Geocoder.isPresent();
    }

    @Override
    public void run() {
        try {
            List<Address> addresses = new Geocoder(context)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                callback.onLocationResolved(addresses.get(0));
                return;
            }
        } catch (IOException | IllegalArgumentException e) {
            // Answered below as a failed lookup.
        }
        callback.onLocationFailed();
    }
}
