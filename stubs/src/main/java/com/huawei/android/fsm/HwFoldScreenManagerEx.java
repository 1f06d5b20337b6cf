/*
 * Stand-in for the vendor framework's com.huawei.android.fsm.HwFoldScreenManagerEx (device
 * framework, not in any registry): the fold state of the screen.
 */
package com.huawei.android.fsm;

public class HwFoldScreenManagerEx {
    /** 0: unknown (a screen that does not fold, as here), 1: expanded, 2: folded, 3: half folded. */
    public static int getFoldableState() {
        return 0;
    }
}
