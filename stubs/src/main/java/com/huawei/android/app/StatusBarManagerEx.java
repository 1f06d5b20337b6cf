/*
 * Stand-in for the vendor framework's com.huawei.android.app.StatusBarManagerEx (device
 * framework, not in any registry): hands on to the framework's StatusBarManager.disable.
 */
package com.huawei.android.app;

import android.app.StatusBarManager;
import android.content.Context;

public class StatusBarManagerEx {
    public void disable(Context context, int what) {
        StatusBarManager statusBarManager = context.getSystemService(StatusBarManager.class);
        if (statusBarManager != null) {
            statusBarManager.disable(what);
        }
    }
}
