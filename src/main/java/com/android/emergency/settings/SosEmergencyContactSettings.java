package com.android.emergency.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.emergency.R;
import com.android.emergency.CutoutHelper;
import com.android.emergency.EmergencyCallManager;
import com.android.emergency.EmergencyUtils;

/**
 * The activity for displaying sos emergency settings.
 */

public class SosEmergencyContactSettings extends Activity {

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sos_emergency_settings_layout);

        // Built only for its side effects; the instance is not kept.
        new CutoutHelper(R.id.apply_cutout, 0, this);

        ListView listView = findViewById(android.R.id.list);
        if (listView != null) {
            EmergencyUtils.adjustListView(getResources(), listView);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.sos_emergency);
        }

        // Initialised with the application context before the event is reported, as at every
        // reportEvent call here.
        EmergencyCallManager.initReporter(getApplicationContext());
        EmergencyCallManager.reportEvent(4115);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item counts as handled, and the activity stays open.
        if (item == null) {
            return true;
        }

        // The action bar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set auto send sos sms switch is enabled.
     */
    public static void setAutoSendSosSmsEnabled(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        // Stores 1 or 0 under the same key as the fragment's switch preference. A null context
        // writes nothing.
        if (enabled) {
            Settings.System.putInt(context.getContentResolver(),
                    "auto_send_sos_sms_switch", 1);
        } else {
            Settings.System.putInt(context.getContentResolver(),
                    "auto_send_sos_sms_switch", 0);
        }
    }

    /**
     * Get auto send sos sms switch is on.
     * @return Return {@code true} the auto send sos sms is enabled, {@code false} otherwise.
     */
    public  static boolean isAutoSendSosSmsEnabled(Context context) {
        // Only a stored 1 counts as enabled. An unset value reads as 0, and a null context gives
        // false.
        return context != null && (1 == Settings.System.getInt(context.getContentResolver(),
                "auto_send_sos_sms_switch", 0));
    }

    /**
     * Set auto dial sos number switch is enabled.
     */
    public static void setAutoDialSosNumberEnabled(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        if (enabled) {
            Settings.System.putInt(context.getContentResolver(),
                    "auto_dial_sos_number_switch", 1);
        } else {
            Settings.System.putInt(context.getContentResolver(),
                    "auto_dial_sos_number_switch", 0);
        }
    }

    /**
     * Get auto dial sos number switch is on.
     * @return Return {@code true} the auto dial sos number is enabled, {@code false} otherwise.
     */
    public  static boolean isAutoDialSosNumberEnabled(Context context) {
        // Same reading rule as the SMS switch: only a stored 1 is enabled, and unset or a null
        // context gives false.
        return context != null && (1 == Settings.System.getInt(context.getContentResolver(),
                "auto_dial_sos_number_switch", 0));
    }

    /**
     * Set sos statement is agreed. The statement is always stored as agreed.
     */
    public static void setSosPrivacyStatementAgreed(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        // The value written is always 1, so repeated calls leave it unchanged.
        Settings.System.putInt(context.getContentResolver(),
                "sos_privacy_statement_agree_version", 1);
    }

    /**
     * Get sos privacy statement is agreed.
     * @return Return {@code true} statement is agreed, {@code false} otherwise.
     */
    public static boolean isSosPrivacyStatementAgreed(Context context) {
        // True only once 1 has been stored; unset or a null context gives false.
        return context != null && (1 == Settings.System.getInt(context.getContentResolver(),
            "sos_privacy_statement_agree_version", 0));
    }
}
