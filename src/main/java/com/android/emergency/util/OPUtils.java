package com.android.emergency.util;

import android.content.Context;

import com.ixlalor.compat.util.OpFeaturesNative;

/**
 * OnePlus utils.
 */
public class OPUtils {
    // Time of the last accepted click, used to detect fast repeated clicks.
    private static long sLastClickTime;

    /**
     * Judge whether this click follows the last accepted one within 200 ms.
     *
     * @return true if the click came too fast.
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        // Rejected clicks leave the time unchanged. With clicks at 0, 150 and 300 ms, the first
        // and third are accepted.
        if ((time - sLastClickTime) < 200) {
            return true;
        }
        sLastClickTime = time;
        return false;
    }

    /**
     * Judge whether the OnePlus dialer is used, i.e. the Google communication
     * suite feature is not supported.
     *
     * @param context   unused.
     * @return true if the OnePlus dialer is used.
     */
    public static boolean hasOnePlusDialer(Context context) {
        // The context is ignored; only the feature flag decides.
        return !OpFeaturesNative.isSupport("OP_FEATURE_GOOGLE_COMM_SUIT");
    }

}
