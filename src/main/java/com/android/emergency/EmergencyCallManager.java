package com.android.emergency;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telecom.Call;
import android.view.View;
import android.view.WindowInsets;

import com.android.internal.logging.MetricsLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the calls of the SOS screen and reports the screens' events.
 */
public class EmergencyCallManager {
    private static EmergencyCallManager sInstance;
    private static Context sReportContext;
    private final List<SosCall> calls = new ArrayList<>();
    private final List<CallEventListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized EmergencyCallManager getInstance() {
        if (sInstance == null) {
            sInstance = new EmergencyCallManager();
        }
        return sInstance;
    }

    /** The emergency contact at a stored phone data URI. */
    public static EmergencyContact getEmergencyContact(Context context, Uri uri) {
        return EmergencyContactManager.getContact(context, uri);
    }

    /** The app may take location fixes (fine or coarse location permission). */
    public static boolean canGetLocation(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** Sets the context the events are reported through. */
    public static void initReporter(Context context) {
        sReportContext = context.getApplicationContext();
    }

    public static void reportEvent(int event) {
        if (sReportContext != null) {
            MetricsLogger.action(sReportContext, event);
        }
    }

    public static void reportEvent(int event, String detail) {
        if (sReportContext != null) {
            MetricsLogger.action(sReportContext, event, detail);
        }
    }

    static Context getReportContext() {
        return sReportContext;
    }

    /** A call the in-call service was given: followed as a SosCall and handed to the listeners. */
    public void addCall(Call call) {
        SosCall sosCall = new SosCall(call);
        synchronized (calls) {
            calls.add(sosCall);
        }
        for (CallEventListener listener : listeners) {
            listener.onCallAdded(sosCall);
        }
    }

    public void removeCall(Call call) {
        SosCall removed = null;
        synchronized (calls) {
            for (SosCall sosCall : calls) {
                if (sosCall.getCall() == call) {
                    removed = sosCall;
                    break;
                }
            }
            calls.remove(removed);
        }
        if (removed == null) {
            return;
        }
        removed.updateState();
        removed.release();
        for (CallEventListener listener : listeners) {
            listener.onCallRemoved(removed);
        }
    }

    /** The latest call, or null. */
    public SosCall getCurrentCall() {
        synchronized (calls) {
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }
    }

    /** The call placed by auto-dial that is still auto-dialled, or null. */
    public SosCall getAutoDialCall() {
        synchronized (calls) {
            for (SosCall sosCall : calls) {
                if (sosCall.isAutoDial() && sosCall.getState() != SosCall.STATE_DISCONNECTED) {
                    return sosCall;
                }
            }
        }
        return null;
    }

    /** The auto-dialled call becomes a manual one. */
    public void stopAutoDial() {
        SosCall autoDialCall = getAutoDialCall();
        if (autoDialCall != null) {
            autoDialCall.setDialType(2);
        }
    }

    public boolean isAutoDialing() {
        return getAutoDialCall() != null;
    }

    public void addListener(CallEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The SOS screen is gone: its listeners are dropped (the calls stay until they are removed). */
    public void release() {
        listeners.clear();
    }

    /** 1: the view is a button; 0: the view is the screen's heading. */
    public static void configureButton(View view, int type) {
        if (view == null) {
            return;
        }
        if (type == 1) {
            view.setClickable(true);
        } else {
            view.setAccessibilityHeading(true);
        }
    }

    /** Pads the view's sides by the display cutout's safe insets plus the given padding. */
    public static void applyCutoutPadding(View view, int padding) {
        if (view == null) {
            return;
        }
        int left = padding;
        int right = padding;
        WindowInsets insets = view.getRootWindowInsets();
        if (insets != null && insets.getDisplayCutout() != null) {
            left += insets.getDisplayCutout().getSafeInsetLeft();
            right += insets.getDisplayCutout().getSafeInsetRight();
        }
        view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
