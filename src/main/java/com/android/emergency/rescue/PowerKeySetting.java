/*
 * Shows a separate screen with three rows (off, 3 presses, 5 presses) that read and write the same
 * global power-press count as the list in EmergencyRescueSettingFragment. onCreate loads the
 * stored count into the radio buttons, and a single click listener writes the chosen count and
 * sets all three buttons itself. While the count is still unset (-1), an observer on
 * emergency_affordance_needed chooses between off and 3 until the user picks a row or the activity
 * is destroyed.
 */
package com.android.emergency.rescue;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.emergency.R;

/**
 * Settings for emergency power key
 */
public class PowerKeySetting extends AppCompatActivity {
    /**
     * Each click handler sets all three buttons explicitly, so that exactly one is checked after
     * each choice.
     */
    private RadioButton mClosePower,mPowerEmergency3,mPowerEmergency5;
    /**
     * Non-null only while registered; it is created only when the stored count is -1 and is
     * dropped on the first choice or in onDestroy.
     */
    private ContentObserver mEmergencyAffordanceNeededObserver = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_power_setting_layout);
        initCustomActionBar();
        mClosePower = findViewById(R.id.close_power_emergency);
        mPowerEmergency3 = findViewById(R.id.power_emergency_3);
        mPowerEmergency5 = findViewById(R.id.power_emergency_5);
        TextView powerEmergency3Text = findViewById(R.id.power_emergency_3_text);
        TextView powerEmergency5Text = findViewById(R.id.power_emergency_5_text);
        // Both labels use the same format string, filled with 3 and 5.
        powerEmergency3Text.setText(getString(R.string.power_key_sub,3));
        powerEmergency5Text.setText(getString(R.string.power_key_sub,5));
        int value = Settings.Global.getInt(getContentResolver(),
                "oneplus_emergency_tap_power_gesture_times", -1);
        // -1 means the count was never written; the buttons then follow
        // emergency_affordance_needed, and the observer keeps them current.
        if (value==-1){
            // new Handler() binds to the main looper that runs onCreate, so onChange may update
            // the buttons directly.
            mEmergencyAffordanceNeededObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    updatePowerKeyTimesByAffordanceNeeded();
                }
            };
            getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor("emergency_affordance_needed"), false,
                    mEmergencyAffordanceNeededObserver);
            updatePowerKeyTimesByAffordanceNeeded();
        }else if (value==0) {
            mClosePower.setChecked(true);
        }else if (value==3) {
            mPowerEmergency3.setChecked(true);
        }else if (value==5) {
            mPowerEmergency5.setChecked(true);
        }
        // Clicks land on the row containers, and the listener tells the rows apart by view id.
        findViewById(R.id.close_power_emergency_pan).setOnClickListener(mOnClickListener);
        findViewById(R.id.power_emergency_3_pan).setOnClickListener(mOnClickListener);
        findViewById(R.id.power_emergency_5_pan).setOnClickListener(mOnClickListener);
    }

    private void initCustomActionBar() {
        final Toolbar toolbar = findViewById(R.id.emergencyToolbar);
        // Without the toolbar view, no action bar is set up and there is no up arrow.
        if(toolbar == null) return;
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public void onDestroy() {
        // The observer is unregistered here if no row was ever picked.
        if (mEmergencyAffordanceNeededObserver != null) {
            getContentResolver().unregisterContentObserver(mEmergencyAffordanceNeededObserver);
            mEmergencyAffordanceNeededObserver = null;
        }
        super.onDestroy();
    }

    private void updatePowerKeyTimesByAffordanceNeeded() {
        int isNeeded = Settings.Global.getInt(getContentResolver(),
                "emergency_affordance_needed", -1);
        // An emergency_affordance_needed of 1 checks 3 and anything else checks off; the button
        // for 5 is left alone, and nothing is written, so the count stays -1.
        if (isNeeded == 1) {
            mClosePower.setChecked(false);
            mPowerEmergency3.setChecked(true);
        } else {
            mPowerEmergency3.setChecked(false);
            mClosePower.setChecked(true);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back button.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Assigned when the activity object is constructed, so it is ready before onCreate attaches
     * it.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.close_power_emergency_pan){
                // Writing 0 stores an explicit off, so the count is no longer -1 and the
                // affordance observer is dropped.
                Settings.Global.putInt(getContentResolver(),
                        "oneplus_emergency_tap_power_gesture_times", 0);
                mClosePower.setChecked(true);
                mPowerEmergency3.setChecked(false);
                mPowerEmergency5.setChecked(false);
                if (mEmergencyAffordanceNeededObserver != null) {
                    getContentResolver().unregisterContentObserver(mEmergencyAffordanceNeededObserver);
                    mEmergencyAffordanceNeededObserver = null;
                }
            }else if (v.getId() == R.id.power_emergency_3_pan){
                // As in the settings fragment, choosing 3 needs confirmation only while the camera
                // double-tap power gesture is enabled.
                if (Settings.Secure.getInt(getContentResolver(),
                        "camera_double_tap_power_gesture_disabled", 0) == 0) {
                    int value = Settings.Secure.getInt(getContentResolver(),
                            "op_app_double_tap_power_gesture",
                            0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PowerKeySetting.this);
                    // The message depends on whether op_app_double_tap_power_gesture is 1.
                    if (value==1){
                        builder.setMessage(R.string.power_key_conflict_swipe_cards);
                    }else {
                        builder.setMessage(R.string.power_key_conflict);
                    }
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK writes 3 and moves the checks.
                            Settings.Global.putInt(getContentResolver(),
                                    "oneplus_emergency_tap_power_gesture_times", 3);
                            mClosePower.setChecked(false);
                            mPowerEmergency3.setChecked(true);
                            mPowerEmergency5.setChecked(false);
                            if (mEmergencyAffordanceNeededObserver != null) {
                                getContentResolver().unregisterContentObserver(mEmergencyAffordanceNeededObserver);
                                mEmergencyAffordanceNeededObserver = null;
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog, so the stored count and the buttons
                            // stay as they were.
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }else {
                    // With the camera gesture disabled, 3 is applied without asking.
                    Settings.Global.putInt(getContentResolver(),
                            "oneplus_emergency_tap_power_gesture_times", 3);
                    mClosePower.setChecked(false);
                    mPowerEmergency3.setChecked(true);
                    mPowerEmergency5.setChecked(false);
                    if (mEmergencyAffordanceNeededObserver != null) {
                        getContentResolver().unregisterContentObserver(mEmergencyAffordanceNeededObserver);
                        mEmergencyAffordanceNeededObserver = null;
                    }
                }
            }else if (v.getId() == R.id.power_emergency_5_pan){
                // 5 presses is applied without a confirmation.
                Settings.Global.putInt(getContentResolver(),
                        "oneplus_emergency_tap_power_gesture_times", 5);
                mClosePower.setChecked(false);
                mPowerEmergency3.setChecked(false);
                mPowerEmergency5.setChecked(true);
                if (mEmergencyAffordanceNeededObserver != null) {
                    getContentResolver().unregisterContentObserver(mEmergencyAffordanceNeededObserver);
                    mEmergencyAffordanceNeededObserver = null;
                }
            }
        }
    };
}
