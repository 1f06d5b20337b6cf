/*
 * Stand-in for the vendor framework's com.huawei.android.view.WindowManagerEx (device framework,
 * not in any registry): extra window flags on WindowManager.LayoutParams.
 */
package com.huawei.android.view;

import android.view.WindowManager;

public class WindowManagerEx {
    public static class LayoutParamsEx {
        private final WindowManager.LayoutParams params;
        /** The vendor window flags: the framework's LayoutParams has no field for them. */
        private int hwFlags;

        public LayoutParamsEx(WindowManager.LayoutParams params) {
            this.params = params;
        }

        public void addHwFlags(int flags) {
            hwFlags |= flags;
        }

        /** Hands on to the framework's hidden LayoutParams.privateFlags. */
        public void addPrivateFlags(int flags) {
            params.privateFlags |= flags;
        }

        public static int getPrivateFlagShowForAllUsers() {
            return WindowManager.LayoutParams.SYSTEM_FLAG_SHOW_FOR_ALL_USERS;
        }
    }
}
