package com.android.emergency.view;

import android.content.Context;

import com.android.emergency.EmergencyNumberManager;

/** Loads the device's emergency numbers for the SOS screen while the countdown runs. */
class NumberListLoader implements Runnable {
    private final Context context;

    NumberListLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        EmergencyNumberManager.getInstance(context).loadNumbers();
    }
}
