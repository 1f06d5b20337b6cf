package com.huawei.internal.logging;

import com.android.internal.logging.nano.MetricsProto.MetricsEvent;

/**
 * Stand-in for the vendor's metrics event table: the framework's MetricsEvent categories.
 */
public class MetricsEventEx {
    public static int getActionAddEmergencyContact() {
        return MetricsEvent.ACTION_ADD_EMERGENCY_CONTACT;
    }

    public static int getActionDeleteEmergencyContact() {
        return MetricsEvent.ACTION_DELETE_EMERGENCY_CONTACT;
    }

    public static int getActionCallEmergencyContact() {
        return MetricsEvent.ACTION_CALL_EMERGENCY_CONTACT;
    }

    public static int getActionViewEmergencyInfo() {
        return MetricsEvent.ACTION_VIEW_EMERGENCY_INFO;
    }
}
