/*
 * Stand-in for the vendor framework's com.huawei.android.view.ViewEx (device framework, not in
 * any registry): the status-bar bits the SOS screens add to their system UI visibility.
 */
package com.huawei.android.view;

public class ViewEx {
    /** The framework's hidden View.STATUS_BAR_DISABLE_* bits start at 0x10000 (type 0: expand). */
    public static int getStatusBarFlag(int type) {
        return 0x10000 << type;
    }
}
