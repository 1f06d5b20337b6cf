/*
 * Calls status-bar notification setters on a Notification.Builder by name through reflection, so
 * they are reached only where the platform's builder declares them. Every method uses the same
 * pattern: resolve the builder class, look up one method by name and parameter type, and invoke it
 * on the given builder. On a reflection failure it prints the stack trace and returns with the
 * builder unchanged. Callers get no signal of whether the call took effect.
 */
package com.ixlalor.emergency.util;

import android.app.Notification;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OPNotificationReflex {

    /**
     * Only the four listed checked exceptions are caught. A null builder makes invoke throw
     * NullPointerException, and that exception propagates.
     */
    public static void setShowOnStatusBar(Notification.Builder builder, boolean showOnStatusBar) {
        Class builderClass = null;
        try {
            builderClass = Class.forName(Notification.Builder.class.getName());
            // getMethod matches parameter types exactly, so this finds only a setter declared with
            // a boxed Boolean parameter. The primitive argument is autoboxed for invoke.
            Method show = builderClass.getMethod("setShowOnStatusBar", Boolean.class);
            show.invoke(builder, showOnStatusBar);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void setIconOnStatusBar(Notification.Builder builder, int iconId) {
        Class builderClass = null;
        try {
            builderClass = Class.forName(Notification.Builder.class.getName());
            // Same lookup with a boxed Integer parameter; the icon id is passed through unchanged.
            Method iconOnStatusBar = builderClass.getMethod("setIconOnStatusBar", Integer.class);
            iconOnStatusBar.invoke(builder, iconId);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void setIntentOnStatusBar(Notification.Builder builder, Intent intent) {
        Class builderClass = null;
        try {
            builderClass = Class.forName(Notification.Builder.class.getName());
            Method intentOnStatusBar = builderClass.getMethod("setIntentOnStatusBar", Intent.class);
            intentOnStatusBar.invoke(builder, intent);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void setPriorityOnStatusBar(Notification.Builder builder, int priority) {
        Class builderClass = null;
        try {
            builderClass = Class.forName(Notification.Builder.class.getName());
            Method priorityOnStatusBar = builderClass.getMethod("setPriorityOnStatusBar", Integer.class);
            priorityOnStatusBar.invoke(builder, priority);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void setBackgroundColorOnStatusBar(Notification.Builder builder, int bgColor) {
        Class builderClass = null;
        try {
            builderClass = Class.forName(Notification.Builder.class.getName());
            Method bgColorOnStatusBar = builderClass.getMethod("setBackgroundColorOnStatusBar", Integer.class);
            bgColorOnStatusBar.invoke(builder, bgColor);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
