/*
 * Reports whether the device runs API level 23 (Marshmallow) or newer.
 */
package com.ixlalor.common;

import android.os.Build;

public class SystemUtils {
    public static boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

}
