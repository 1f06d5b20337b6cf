package com.android.emergency;

import java.util.TimerTask;

/**
 * Every 15 s until the first SOS SMS is out: hands the last fix (or none) on to be sent.
 */
class LocationTimerTask extends TimerTask {
    private final SosSendSmsService service;

    LocationTimerTask(SosSendSmsService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.handler.sendEmptyMessage(SosHandler.MSG_LOCATION_TIMER);
    }
}
