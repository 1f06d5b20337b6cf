/*
 * Stand-in for the vendor framework's com.huawei.android.widget.ToastEx (device framework, not in
 * any registry): a toast's window parameters, handed on to the platform's hidden
 * Toast.getWindowParams().
 */
package com.huawei.android.widget;

import android.view.WindowManager;
import android.widget.Toast;

public class ToastEx {
    public static WindowManager.LayoutParams getWindowParams(Toast toast) {
        WindowManager.LayoutParams params = toast.getWindowParams();
        // A toast the system draws (as every toast on this host) has no app window: settings made
        // on its parameters go nowhere.
        return params != null ? params : new WindowManager.LayoutParams();
    }
}
