package com.android.emergency;

import android.content.Context;

import com.android.internal.logging.MetricsLogger;

/**
 * Keeps the calls of the SOS screen and reports the screens' events.
 */
public class EmergencyCallManager {
    private static EmergencyCallManager sInstance;
    private static Context sReportContext;

    public static synchronized EmergencyCallManager getInstance() {
        if (sInstance == null) {
            sInstance = new EmergencyCallManager();
        }
        return sInstance;
    }

    /** Sets the context the events are reported through. */
    public static void initReporter(Context context) {
        sReportContext = context.getApplicationContext();
    }

    public static void reportEvent(int event) {
        if (sReportContext != null) {
            MetricsLogger.action(sReportContext, event);
        }
    }

    public static void reportEvent(int event, String detail) {
        if (sReportContext != null) {
            MetricsLogger.action(sReportContext, event, detail);
        }
    }
}
