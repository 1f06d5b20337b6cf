/*
 * Answers whether a named feature is supported, choosing a path by API level. On Q and later with
 * wrapper support it delegates to OpFeaturesWrapper. On O, O_MR1 and P, or on Q and later without
 * wrapper support, it reads the static int field of android.util.OpFeatures named by the feature
 * and passes it to isSupport(int[]) by reflection. Any other API level throws OPRuntimeException.
 */
package com.ixlalor.compat.util;

import android.os.Build;

import com.ixlalor.compat.exception.OPRuntimeException;
import com.ixlalor.inner.util.OpFeaturesWrapper;
import com.ixlalor.utils.Utils;
import com.ixlalor.utils.reflection.ClassReflection;
import com.ixlalor.utils.reflection.FieldReflection;
import com.ixlalor.utils.reflection.MethodReflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OpFeaturesNative {

    /**
     * OpFeatures#isSupport(int[] op_features) wrapper
     */
    public static boolean isSupport(String feature) {
        boolean support;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.isWrapperSupport()) {
            support = OpFeaturesWrapper.isSupport(feature);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Utils.isWrapperSupport())
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.P
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            final String clazz = "android.util.OpFeatures";
            Class<?> clsOpFeat = ClassReflection.findClass(clazz);
            Field featureField = FieldReflection.findField(clsOpFeat, feature, int.class);
            // If the field or the isSupport method cannot be found, control falls through to a
            // false result.
            if (featureField != null) {
                // A null target is used because the field is read as a static.
                final int featureId = (int) FieldReflection
                        .getField(featureField, null);
                Method isSupportMethod = MethodReflection.findMethod(clsOpFeat, "isSupport",
                        int[].class);
                if (isSupportMethod != null) {
                    // The feature id goes into a one-element int array, which is the single entry
                    // of the argument array given to the static method.
                    return (boolean) MethodReflection.invokeMethod(isSupportMethod, null,
                            new Object[]{new int[]{featureId}});
                }
            }
            support = false;
        } else {
            throw new OPRuntimeException("not Supported");
        }
        return support;
    }
}
