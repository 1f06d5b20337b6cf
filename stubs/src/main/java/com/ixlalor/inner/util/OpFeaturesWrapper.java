package com.ixlalor.inner.util;

import android.util.OpFeatures;

/**
 * Stand-in for the platform's feature wrapper: looks the feature up by name in the OpFeatures
 * stand-in.
 */
public class OpFeaturesWrapper {
    public static boolean isSupport(String feature) {
        try {
            return OpFeatures.isSupport(new int[]{OpFeatures.class.getField(feature).getInt(null)});
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
