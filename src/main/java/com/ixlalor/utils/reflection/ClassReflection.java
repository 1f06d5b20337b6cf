package com.ixlalor.utils.reflection;

public class ClassReflection {
    /**
     * The named class, or null when it cannot be loaded.
     */
    public static Class<?> findClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
