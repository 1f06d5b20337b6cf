package com.android.emergency.view;

import android.view.View;

/**
 * The reminder banner of ViewSimplifiedInfoActivity: a tap closes it, back to the SOS screen it
 * was opened from.
 */
class ReminderClickListener implements View.OnClickListener {
    private final ViewSimplifiedInfoActivity activity;

    ReminderClickListener(ViewSimplifiedInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
