package com.android.emergency.view;

import android.view.Gravity;
import android.view.ViewTreeObserver;

/** The reminder banner: one line is centred, a longer text starts at the side. */
class RemindLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final EmergencyNumberActivity activity;

    RemindLayoutListener(EmergencyNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        if (activity.remindText != null) {
            int gravity = activity.remindText.getLineCount() > 1 ? Gravity.START : Gravity.CENTER;
            if (activity.remindText.getGravity() != gravity) {
                activity.remindText.setGravity(gravity);
            }
        }
    }
}
