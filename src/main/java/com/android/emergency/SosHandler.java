package com.android.emergency;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the SOS SMS service's steps on the main thread: a location to send (400), a location with
 * the map link the online lookup answered (401), and the location timer (402).
 */
class SosHandler extends Handler {
    static final int MSG_SEND_LOCATION = 400;
    static final int MSG_SEND_LOCATION_LINK = 401;
    static final int MSG_LOCATION_TIMER = 402;
    static final String KEY_LINK = "link";

    private final SosSendSmsService service;

    SosHandler(SosSendSmsService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEND_LOCATION_LINK:
                service.locationLink = msg.getData().getString(KEY_LINK);
                SosSendSmsService.sendSosSms(service, (Location) msg.obj);
                break;
            case MSG_SEND_LOCATION:
                SosSendSmsService.sendSosSms(service, (Location) msg.obj);
                break;
            case MSG_LOCATION_TIMER:
                SosSendSmsService.handleLocation(service, service.lastLocation);
                break;
            default:
                break;
        }
    }
}
