package com.android.emergency;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * The dialogs of the SOS screens. With fullScreen the dialog keeps the status bar hidden, as the
 * countdown under it does.
 */
public class EmergencyDialog extends AlertDialog {
    public EmergencyDialog(Context context, int theme, boolean fullScreen) {
        super(context, theme);
        if (fullScreen && getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
