/*
 * Holds the gesture navigation mode value, assigned once in a static initializer. Both branches of
 * the API-level check set it to 2.
 */
package com.ixlalor.compat.view;

import android.os.Build;

import com.ixlalor.utils.Utils;

public class WindowManagerPolicyConstantsNative {
    /** Full gesture navigation mode */
    public static int NAV_BAR_MODE_GESTURAL;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.isWrapperSupport()) {
            NAV_BAR_MODE_GESTURAL = 2;
        } else {
            NAV_BAR_MODE_GESTURAL = 2;
        }
    }
}
