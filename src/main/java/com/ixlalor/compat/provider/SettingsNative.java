/*
 * Holds setting key names for compat callers; SecureNative sets NAVIGATION_MODE once, in its
 * static initializer, when first loaded.
 */
package com.ixlalor.compat.provider;

import android.os.Build;

import com.ixlalor.utils.Utils;

public final class SettingsNative {

    public static final class SecureNative {
        /**
         * Key of the navigation mode setting
         */
        public static String NAVIGATION_MODE;

        static {
            // The && short-circuits, so the wrapper check runs only on Q or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.isWrapperSupport("10.14.0")) {
                NAVIGATION_MODE = "navigation_mode";
            } else {
                NAVIGATION_MODE = "navigation_mode";
            }
        }
    }
}
