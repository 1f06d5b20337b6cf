package com.android.emergency;

/** Told when the state of the SosCall it listens to changes (SosCall's states). */
public interface SosCallListener {
    void onStateChanged(int oldState, int newState);
}
