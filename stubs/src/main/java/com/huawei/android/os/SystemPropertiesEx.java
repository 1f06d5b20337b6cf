/*
 * Stand-in for the vendor framework's com.huawei.android.os.SystemPropertiesEx (not served by any
 * registry): reads system properties through the platform's android.os.SystemProperties.
 */
package com.huawei.android.os;

import android.os.SystemProperties;

public class SystemPropertiesEx {
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
