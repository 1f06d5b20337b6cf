package com.android.emergency;

import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

/**
 * Answer of the online location lookup (com.huawei.b.a): with an address, the location goes on
 * to be sent with a map link to it; without, with the text alone.
 */
public class SosNetworkCallback {
    private final SosSendSmsService service;
    private final Handler handler;
    private final Location location;

    SosNetworkCallback(SosSendSmsService service, Handler handler, Location location) {
        this.service = service;
        this.handler = handler;
        this.location = location;
    }

    public void onLocationResolved(Address address) {
        Message message = Message.obtain(handler, SosHandler.MSG_SEND_LOCATION_LINK, location);
        message.getData().putString(SosHandler.KEY_LINK, service.getString(R.string.google_maps_link)
                + address.getLatitude() + "," + address.getLongitude() + " ");
        handler.sendMessage(message);
    }

    public void onLocationFailed() {
        handler.sendMessage(Message.obtain(handler, SosHandler.MSG_SEND_LOCATION, location));
    }
}
