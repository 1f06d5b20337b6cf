package com.android.emergency;

/**
 * What ReminderManager tells the SOS screens (EmergencyNumberActivity, ViewSimplifiedInfoActivity)
 * about the SOS session.
 */
public interface SimplifiedInfoCallback {
    /** The SOS SMS service is bound: sending can start. */
    void onSosServiceConnected();

    /** The reminder banner changes: 0 hidden, 1 sharing location, 2 no SIM, 3 no service. */
    void onRemindStateChanged(int state);

    /** The privacy statement changed and must be agreed again. */
    void showPrivacyStatementUpdate();

    /** SOS ends: the screens close. */
    void onSosExitRequested();

    /** SOS goes on in the background only: the screens close. */
    void onExitSosBackground();
}
