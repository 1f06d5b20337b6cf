/*
 * Reads emergency_config.properties from the classpath and overwrites five static settings in
 * EmergencyUtils. Each key falls back to the field's current value, so any key that is absent
 * leaves its field unchanged.
 */
package com.android.emergency.data;

import android.util.Log;

import com.android.emergency.EmergencyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the app's settings from emergency_config.properties, shipped with the app, into the
 * settings fields of EmergencyUtils.
 */
public class EmergencyConfigManager {
    private static final String TAG = "EmergencyConfigManager";
    private static final String CONFIG_FILE = "/emergency_config.properties";
    private static final EmergencyConfigManager INSTANCE = new EmergencyConfigManager();

    public static EmergencyConfigManager getInstance() {
        return INSTANCE;
    }

    public void load() {
        Properties config = new Properties();
        // If the resource is missing, getResourceAsStream returns null and Properties.load throws
        // NullPointerException. That exception is caught, so every field keeps its value.
        try (InputStream in = EmergencyConfigManager.class.getResourceAsStream(CONFIG_FILE)) {
            config.load(in);
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "no config, defaults kept", e);
            return;
        }
        // Boolean.parseBoolean gives true only for "true", in any case. Any other text sets the
        // flag to false.
        EmergencyUtils.autoDialSupported = Boolean.parseBoolean(
                config.getProperty("autoDialSupported", String.valueOf(EmergencyUtils.autoDialSupported)));
        EmergencyUtils.isRotationSupported = Boolean.parseBoolean(config.getProperty(
                "isRotationSupported", String.valueOf(EmergencyUtils.isRotationSupported)));
        // A value that is not a number throws NumberFormatException out of load. The fields
        // assigned before it keep their new values.
        EmergencyUtils.privacyStatementNumber = Integer.parseInt(config.getProperty(
                "privacyStatementNumber", String.valueOf(EmergencyUtils.privacyStatementNumber)));
        EmergencyUtils.privacyStatementCount = Integer.parseInt(config.getProperty(
                "privacyStatementCount", String.valueOf(EmergencyUtils.privacyStatementCount)));
        EmergencyUtils.sosMessageSummaryValue = Integer.parseInt(config.getProperty(
                "sosMessageSummaryValue", String.valueOf(EmergencyUtils.sosMessageSummaryValue)));
    }
}
