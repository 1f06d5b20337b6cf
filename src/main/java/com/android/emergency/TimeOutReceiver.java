package com.android.emergency;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the SOS SMS service's two-minute and ten-minute alarms: marks the window passed and hands
 * the last fix on, so a repeat goes out when the rules allow it.
 */
class TimeOutReceiver extends BroadcastReceiver {
    private final SosSendSmsService service;

    TimeOutReceiver(SosSendSmsService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.android.emergency.action.sos.TwoMinutesTimeOut".equals(action)) {
            SosSendSmsService.setTwoMinutesPassed(service, true);
        } else if ("com.android.emergency.action.sos.TenMinutesTimeOut".equals(action)) {
            SosSendSmsService.setTenMinutesPassed(service, true);
        } else {
            return;
        }
        SosSendSmsService.handleLocation(service, service.lastLocation);
    }
}
