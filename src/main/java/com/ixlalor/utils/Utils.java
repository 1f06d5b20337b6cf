package com.ixlalor.utils;

import android.os.SystemProperties;

/**
 * Tells whether the platform's compat wrapper is present, from the wrapper version the platform
 * publishes in a system property (empty: no wrapper).
 */
public class Utils {
    private static final String WRAPPER_VERSION_PROPERTY = "ro.ixlalor.wrapper.version";

    public static boolean isWrapperSupport() {
        return !SystemProperties.get(WRAPPER_VERSION_PROPERTY, "").isEmpty();
    }

    /**
     * True when the wrapper is present at the given version or a newer one ("10.14.0" style).
     */
    public static boolean isWrapperSupport(String minVersion) {
        if (!isWrapperSupport()) {
            return false;
        }
        String[] have = SystemProperties.get(WRAPPER_VERSION_PROPERTY).split("\\.");
        String[] need = minVersion.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int h = i < have.length ? Integer.parseInt(have[i]) : 0;
            int n = i < need.length ? Integer.parseInt(need[i]) : 0;
            if (h != n) {
                return h > n;
            }
        }
        return true;
    }
}
