/*
 * Looks up declared methods by name and parameter types, made accessible, and invokes them,
 * turning reflection failures into null on lookup and IllegalStateException on call.
 */
package com.ixlalor.utils.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodReflection {
    /**
     * The declared method with those parameter types, or null when it is missing.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        if (clazz == null) {
            return null;
        }
        try {
            Method method = clazz.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static Object invokeMethod(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // An exception thrown by the method itself arrives as the cause of an
            // InvocationTargetException, wrapped again here.
            throw new IllegalStateException(e);
        }
    }
}
