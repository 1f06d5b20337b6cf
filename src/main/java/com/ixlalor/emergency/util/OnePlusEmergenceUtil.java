package com.ixlalor.emergency.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;

public class OnePlusEmergenceUtil {

    /**
     * Whether airplane mode is on (Settings.Global.AIRPLANE_MODE_ON is 1).
     */
    public static boolean isAirModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * Whether the screen is shown over the locked lock screen, where the owner's information can
     * be read but not edited.
     */
    public static boolean isBreathMode(Context context) {
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }
}
