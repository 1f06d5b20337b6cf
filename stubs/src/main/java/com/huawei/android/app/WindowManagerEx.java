/*
 * Stand-in for the vendor framework's com.huawei.android.app.WindowManagerEx (device framework,
 * not in any registry): locks the device at once through the window manager service.
 */
package com.huawei.android.app;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManagerGlobal;

public class WindowManagerEx {
    public static void lockNow(Bundle options) {
        try {
            WindowManagerGlobal.getWindowManagerService().lockNow(options);
        } catch (RemoteException | RuntimeException e) {
            Log.w("WindowManagerEx", "lockNow failed: " + e);
        }
    }
}
