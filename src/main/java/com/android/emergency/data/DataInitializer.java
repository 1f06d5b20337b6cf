package com.android.emergency.data;

import com.android.emergency.EmergencyCallManager;

/**
 * Creates, at start-up, the call manager that the in-call service and the SOS screen read.
 */
public class DataInitializer {
    public static void initialize() {
        EmergencyCallManager.getInstance();
    }
}
