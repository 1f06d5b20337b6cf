package com.android.emergency.view;

import java.util.TimerTask;

/** One second of the countdown: lowers the count; at 0 the SOS screen is opened. */
class CountDownTask extends TimerTask {
    private final ViewCountDownActivity activity;

    CountDownTask(ViewCountDownActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.cancelTime <= 0) {
            return;
        }
        activity.cancelTime--;
        if (activity.cancelTime > 0) {
            activity.countDownHandler.sendEmptyMessage(CountDownHandler.MSG_UPDATE);
        } else {
            activity.countDownHandler.sendEmptyMessage(CountDownHandler.MSG_START_SOS);
        }
    }
}
