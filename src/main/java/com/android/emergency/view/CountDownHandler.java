/*
 * Main-looper handler that turns the countdown messages posted by CountDownTask's timer thread
 * into UI work on the countdown activity.
 */
package com.android.emergency.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * The countdown's main-thread side: 100 shows the count that CountDownTask lowered, 200 (the
 * count reached 0) opens the SOS screen and closes the countdown.
 */
class CountDownHandler extends Handler {
    static final int MSG_UPDATE = 100;
    static final int MSG_START_SOS = 200;
    private final ViewCountDownActivity activity;

    CountDownHandler(ViewCountDownActivity activity) {
        // Bound to the main looper, so the activity is touched on the UI thread even though the
        // messages come from a timer thread.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE:
                activity.updateCountDownText();
                break;
            case MSG_START_SOS:
                Log.i("CountDownHandler", "count down finished, start SOS");
                // The timer is cancelled before leaving, so no further ticks arrive once the SOS
                // screen is open.
                activity.cancelTimer();
                activity.startActivity(new Intent(activity, EmergencyNumberActivity.class));
                // Finishing removes the countdown from the back stack, so going back from the SOS
                // screen does not return to it.
                activity.finish();
                break;
            default:
                break;
        }
    }
}
