package com.android.emergency;

/** The SOS shortcuts that EmergencyNumberManager fills with the emergency numbers it loaded. */
public interface SosShortcutListener {
    void addNumberButtons();

    void disconnectCurrentCall();
}
