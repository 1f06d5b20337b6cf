package com.huawei.internal.logging;

import android.content.Context;

import com.android.internal.logging.MetricsLogger;

/**
 * Stand-in for the vendor's metrics logger: hands on to the framework's MetricsLogger.
 */
public class MetricsLoggerEx {
    public static void action(Context context, int category) {
        MetricsLogger.action(context, category);
    }

    public static void visible(Context context, int category) {
        MetricsLogger.visible(context, category);
    }
}
