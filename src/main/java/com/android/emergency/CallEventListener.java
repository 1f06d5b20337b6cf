package com.android.emergency;

/** Told by EmergencyCallManager when a call is added or removed. */
public interface CallEventListener {
    void onCallAdded(SosCall sosCall);

    void onCallRemoved(SosCall sosCall);
}
