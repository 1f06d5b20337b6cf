package com.android.emergency;

import android.os.Binder;

/**
 * What SosSendSmsService hands to the one binding it.
 */
public class SosBinder extends Binder {
    private final SosSendSmsService service;

    SosBinder(SosSendSmsService service) {
        this.service = service;
    }

    public SosSendSmsService getService() {
        return service;
    }
}
