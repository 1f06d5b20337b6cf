/*
 * Unless EmergencyUtils.skipBackgroundInit is set, starts a background thread that loads the
 * emergency configuration and then runs DataInitializer, and records itself as the process-wide
 * instance.
 */
package com.android.emergency;

import android.app.Application;

import com.android.emergency.data.DataInitializer;
import com.android.emergency.data.EmergencyConfigManager;

public class EmergencyApplication extends Application {
    private static EmergencyApplication instance = null;

    /**
     * Returns null until onCreate reaches setInstance, and the background load may still be
     * running after that.
     */
    public static synchronized EmergencyApplication getInstance() {
        return instance;
    }

    private static synchronized void setInstance(EmergencyApplication application) {
        instance = application;
    }

    @Override
    public void onCreate() {
        if (!EmergencyUtils.skipBackgroundInit) {
            new Thread(() -> {
                EmergencyConfigManager.getInstance().load();
                DataInitializer.initialize();
            }).start();
        }
        super.onCreate();
        setInstance(this);
    }
}
