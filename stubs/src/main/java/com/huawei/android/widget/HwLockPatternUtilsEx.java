/*
 * Stand-in for the vendor framework's com.huawei.android.widget.HwLockPatternUtilsEx (device
 * framework, not in any registry): hands on to the framework's LockPatternUtils.
 */
package com.huawei.android.widget;

import android.content.Context;
import android.util.Log;

import com.android.internal.widget.LockPatternUtils;

public class HwLockPatternUtilsEx {
    private final Context context;

    public HwLockPatternUtilsEx(Context context) {
        this.context = context;
    }

    public void requireStrongAuth(int strongAuthReason, int userId) {
        try {
            new LockPatternUtils(context).requireStrongAuth(strongAuthReason, userId);
        } catch (RuntimeException e) {
            Log.w("HwLockPatternUtilsEx", "requireStrongAuth failed: " + e);
        }
    }
}
