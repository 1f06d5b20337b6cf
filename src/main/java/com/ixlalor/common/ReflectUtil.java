/*
 * Looks up a static int constant named featureName on the hidden android.util.OpFeatures class by
 * reflection. It then passes that constant, wrapped in a one-element array, to the class's static
 * isSupport(int[]).
 */
package com.ixlalor.common;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    public static boolean isFeatureSupported(String featureName) {
        boolean result = false;
        try {
            Class opfeatures = Class.forName("android.util.OpFeatures");
            Method isSupport = opfeatures.getDeclaredMethod("isSupport", int[].class);
            Field feature = opfeatures.getDeclaredField(featureName);
            isSupport.setAccessible(true);
            feature.setAccessible(true);
            result = ((Boolean) isSupport.invoke(null, new int[]{feature.getInt(null)}))
                    .booleanValue();
        } catch (Exception e) {
            Log.i("isFeatureSupported", featureName + " is not supported");
        }
        return result;
    }
}
