package com.android.emergency;

/**
 * Helpers and settings shared by the emergency screens.
 */
public class EmergencyUtils {
    /** Set (by a test or a host) to keep EmergencyApplication from its background start-up. */
    public static boolean skipBackgroundInit = false;

    // Settings, loaded by EmergencyConfigManager from emergency_config.properties.
    public static boolean autoDialSupported = true;
    public static boolean isRotationSupported = false;
    public static int privacyStatementNumber = 3;
    public static int privacyStatementCount = 3;
    public static int sosMessageSummaryValue = 30;
}
