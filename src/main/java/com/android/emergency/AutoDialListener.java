package com.android.emergency;

/** Told by AutoDialManager when the recording starts and when it ends. */
public interface AutoDialListener {
    void onStartPlayRecord();

    void onPlayCompletionOrDisconnected();
}
