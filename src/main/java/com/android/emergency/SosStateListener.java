package com.android.emergency;

/**
 * What SosSendSmsService tells its listener (ReminderManager) about sending.
 */
public interface SosStateListener {
    /** 1 a subscription can send, 2 no SIM card, 3 a SIM but no service. */
    void updateStatus(int status);

    /** The single SOS SMS is out (repeat sending is off). */
    void onSendCompleted();

    /** The 30th SOS SMS is out: sending stops. */
    void onSendLimitReached();

    /** Neither SOS screen is on top any more. */
    void onSosExited();
}
