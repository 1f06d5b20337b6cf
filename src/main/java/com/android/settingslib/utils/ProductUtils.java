package com.android.settingslib.utils;

import android.os.SystemProperties;
import android.util.OpFeatures;

/*
 * ProductUtils.java - here add the special feature handle,
 * make different project customization.
 *
 */
public class ProductUtils {

    /**
     * Judge USV or not.
     *
     * @return  USV true or false
     */
    public static boolean isUsvMode() {
        // Reads only the platform feature flag; no property is checked.
        return OpFeatures.isSupport(new int[]{231});
    }

    /**
     * C427 or not
     *
     * @return bool isC427 or not.
     */
    public static boolean isC427Mode(){
        // Case-sensitive exact match, so an unset property never matches.
        return "C427".equals(SystemProperties.get("ro.boot.opcarrier"));
    }

}
