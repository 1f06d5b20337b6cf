/*
 * Shows the emergency rescue settings screen and keeps its power-key control in step with a global
 * setting that holds how many power presses trigger emergency mode, where 0 means off. isIndia
 * decides which control stays: a three-way list (off, 3, 5) or a single switch that stands for 5
 * presses. onCreatePreferences builds the screen, onStart reads the global count into the control,
 * and the click and change callbacks write it back. While the count is still unset, a content
 * observer on emergency_affordance_needed drives the list until the user picks a value or the
 * fragment stops.
 */
package com.android.emergency.rescue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.android.emergency.R;
import com.android.emergency.util.OPUtils;
import com.ixlalor.compat.util.OpFeaturesNative;

/**
 * The settings fragment containing Emergency Rescue preferences.
 */
public class EmergencyRescueSettingFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener {
    /**
     * Fixed when the fragment is constructed; it picks both which control initQuickSOSModule keeps
     * and which branch onStart follows.
     */
    private final boolean isIndia = OpFeaturesNative.isSupport("OP_FEATURE_SKU_GLOBAL");
    private ListPreference mPowerKeySettings;
    private Preference mPowerKeySelect;
    /**
     * Non-null only while registered, which happens only in the isIndia path when the stored count
     * is -1; unRegistEmergencyAffordanceNeededObserver nulls it again.
     */
    private ContentObserver mEmergencyAffordanceNeededObserver = null;
    private SwitchPreference mPowerKeySwitch;
    private SharedPreferences mSharedPreferences;
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.oneplus_emergency_setting, rootKey);
        // Both init methods must run after setPreferencesFromResource, because they look up
        // preferences that the XML inflation creates.
        initEditEmergencyPreference();
        initQuickSOSModule();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("EmergencySetting","onStart isIndia = "+isIndia);
        // onStart runs on every return to the screen, so the control also picks up a count written
        // elsewhere, such as by PowerKeySetting.
        if (isIndia){
            int value = Settings.Global.getInt(getContext().getContentResolver(),
                    "oneplus_emergency_tap_power_gesture_times", -1);
            Log.d("EmergencySetting","onStart times = "+value);
            // -1 is the default for a count that was never written; until one is written, the
            // shown value follows emergency_affordance_needed and the observer keeps it current.
            if (value==-1){
                // new Handler() binds to the calling thread's looper, here the main thread, so
                // onChange may update the preference directly.
                mEmergencyAffordanceNeededObserver = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        updatePowerKeyTimesByAffordanceNeeded();
                    }
                };
                getContext().getContentResolver().registerContentObserver(
                        Settings.Global.getUriFor("emergency_affordance_needed"), false,
                        mEmergencyAffordanceNeededObserver);
                updatePowerKeyTimesByAffordanceNeeded();
            }else if (value==3) {
                mPowerKeySettings.setSummary(getContext().getString(R.string.power_key_sub,3));
                mPowerKeySettings.setValue("3");
            }else if (value==5) {
                mPowerKeySettings.setSummary(getContext().getString(R.string.power_key_sub,5));
                mPowerKeySettings.setValue("5");
            }else {
                mPowerKeySettings.setSummary(R.string.close);
                mPowerKeySettings.setValue("0");
            }
        }else {
            int value = Settings.Global.getInt(getContext().getContentResolver(),
                    "oneplus_emergency_tap_power_gesture_times", -1);
            Log.d("EmergencySetting","onStart times = "+value);
            // Only 5 counts as on here, so a stored 3, which the list or PowerKeySetting can
            // write, shows the switch off.
            if (value==5){
                mPowerKeySwitch.setChecked(true);
            }else {
                mPowerKeySwitch.setChecked(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; if the count is still -1 on the next start, a
        // new observer is registered there.
        unRegistEmergencyAffordanceNeededObserver();
    }

    /**
     * Changes only what the list shows and writes nothing, so the global count stays -1: an
     * emergency_affordance_needed of 1 shows 3 presses, and any other value, including unset (-1),
     * shows off.
     */
    private void updatePowerKeyTimesByAffordanceNeeded() {
        int value = Settings.Global.getInt(getContext().getContentResolver(),
                "emergency_affordance_needed", -1);
        Log.d("EmergencySetting","updatePowerKeyTimesByAffordanceNeeded isNeeded = "+value);
        if (value == 1) {
            mPowerKeySettings.setSummary(getContext().getString(R.string.power_key_sub,3));
            mPowerKeySettings.setValue("3");
        } else {
            mPowerKeySettings.setSummary(R.string.close);
            mPowerKeySettings.setValue("0");
        }
    }

    private void initEditEmergencyPreference() {
        Preference pref = getPreferenceScreen().findPreference("edit_emergency");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent("android.settings.EDIT_EMERGENCY_INFO");
                startActivity(intent);
                return true;
            }
        });
        SwitchPreference autoLocation = (SwitchPreference) findPreference(
                "op_auto_share_location");
        // The auto-share-location switch is removed from the screen when the OPUtils dialer check
        // returns false.
        if (!OPUtils.hasOnePlusDialer(getContext())) {
            getPreferenceScreen().removePreference(autoLocation);
        }

    }

    private void initQuickSOSModule() {
        PreferenceCategory quickEmergencyCategory =
                (PreferenceCategory) findPreference("quick_emergency_category");
        mPowerKeySettings = (ListPreference) findPreference("power_key_settings");
        mPowerKeySwitch = (SwitchPreference) findPreference("power_key_switch");
        mPowerKeySelect = findPreference("power_key_select");
        if (isIndia) {
            quickEmergencyCategory.removePreference(mPowerKeySwitch);
            // entries and entryValues are parallel, so label i is saved as value i; for example
            // "off" is stored as "0".
            String entries[] = {
                    getString(R.string.close),
                    getString(R.string.power_key_sub,3),
                    getString(R.string.power_key_sub,5)};
            String entryValues[] = {
                    "0",
                    "3",
                    "5"
            };
            mPowerKeySettings.setEntries(entries);
            mPowerKeySettings.setEntryValues(entryValues);
            // Only the list gets this change listener; the switch is handled in
            // onPreferenceTreeClick instead.
            mPowerKeySettings.setOnPreferenceChangeListener(this);
        } else {
            // In this branch mPowerKeySettings still points to the removed list, and onStart's
            // non-isIndia branch never touches it.
            quickEmergencyCategory.removePreference(mPowerKeySettings);
            mPowerKeySwitch.setSummary(getString(R.string.power_key_sub,5));
        }
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The select preference keeps its choice as a string in the default SharedPreferences
        // under its own key; "1" means share location, and any other value, including the default
        // "0", means call.
        int mode = Integer.valueOf(mSharedPreferences.getString("power_key_select","0"));
        if (mode==1){
            mPowerKeySelect.setSummary(R.string.quick_emergency_select_share_location);
        }else {
            mPowerKeySelect.setSummary(R.string.quick_emergency_select_call);
        }
        mPowerKeySelect.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference){
        if ("power_key_switch".equals(preference.getKey())){
            // The switch has already flipped by the time the click reaches here, so isChecked is
            // the new state: on writes 5, off writes 0.
            if (mPowerKeySwitch.isChecked()){
                updateEmergencyTapPowerGestrueTime(5);
            }else {
                updateEmergencyTapPowerGestrueTime(0);
            }
            return true;
        }
        // Every other preference gets the default handling.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mPowerKeySelect){
            int mode = Integer.valueOf((String) newValue);
            if (mode==1){
                mPowerKeySelect.setSummary(R.string.quick_emergency_select_share_location);
            }else {
                mPowerKeySelect.setSummary(R.string.quick_emergency_select_call);
            }
            return true;
        }else if (preference == mPowerKeySettings){
            // Picking the current value again returns false, so nothing is rewritten and the
            // conflict dialog does not appear.
            if (mPowerKeySettings.getValue().equals(newValue)) {
                return false;
            } else if ("5".equals(newValue)) {
                mPowerKeySettings.setSummary(getContext().getString(R.string.power_key_sub,5));
                updateEmergencyTapPowerGestrueTime(5);
                // Once the user has chosen, the count is no longer -1, so the affordance observer
                // is not needed.
                unRegistEmergencyAffordanceNeededObserver();
            } else if ("3".equals(newValue)) {
                // The confirmation dialog appears only when the camera double-tap power gesture is
                // enabled, that is when its disable flag is 0 or absent; otherwise 3 is applied at
                // once.
                if (Settings.Secure.getInt(getContext().getContentResolver(),
                        "camera_double_tap_power_gesture_disabled", 0) == 0){
                    int value = Settings.Secure.getInt(getContext().getContentResolver(),
                            "op_app_double_tap_power_gesture",
                            0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The message depends on whether op_app_double_tap_power_gesture is 1.
                    if (value==1){
                        builder.setMessage(R.string.power_key_conflict_swipe_cards);
                    }else {
                        builder.setMessage(R.string.power_key_conflict);
                    }
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPowerKeySettings.setSummary(getContext().getString(R.string.power_key_sub,3));
                                    updateEmergencyTapPowerGestrueTime(3);
                                    unRegistEmergencyAffordanceNeededObserver();
                                    // setValue here moves the list to 3 by hand, because the false
                                    // returned below kept it at its old value.
                                    mPowerKeySettings.setValue("3");
                                }
                            }
                    );
                    builder.setNegativeButton(android.R.string.cancel, null);
                    Dialog dialog = builder.create();
                    // FLAG_SHOW_WHEN_LOCKED lets the warning appear over the lock screen.
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    dialog.show();
                    // Returning false keeps the old list value; only OK switches to 3, and cancel
                    // leaves both the list and the global count as they were.
                    return false;
                }else {
                    mPowerKeySettings.setSummary(getContext().getString(R.string.power_key_sub,3));
                    updateEmergencyTapPowerGestrueTime(3);
                    unRegistEmergencyAffordanceNeededObserver();
                }
            } else {
                mPowerKeySettings.setSummary(R.string.close);
                updateEmergencyTapPowerGestrueTime(0);
                unRegistEmergencyAffordanceNeededObserver();
            }
            return true;
        }else {
            // Preferences other than these two reject the change.
            return false;
        }
    }

    private void unRegistEmergencyAffordanceNeededObserver(){
        if (mEmergencyAffordanceNeededObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mEmergencyAffordanceNeededObserver);
            mEmergencyAffordanceNeededObserver = null;
        }
    }

    /**
     * Every control on this screen writes the count only through here; writing a Settings.Global
     * value needs the WRITE_SECURE_SETTINGS permission.
     */
    private void updateEmergencyTapPowerGestrueTime(int value){
        Log.d("EmergencySetting","updateEmergencyTapPowerGestrueTime value = "+value);
        Settings.Global.putInt(getContext().getContentResolver(),
                "oneplus_emergency_tap_power_gesture_times", value);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        final FragmentManager fragmentManager = getFragmentManager();
        // The tag is the one the preference library uses for its own dialogs, so an open dialog of
        // either kind stops a second one from being stacked.
        if (fragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") == null) {
            final ListPreferenceDialogFragmentCompat f;
            if (preference instanceof ShowWhenClockedListPreference) {
                f = ShowWhenClockedListPreferenceDialogFragmentCompat
                        .newInstance(preference.getKey());
            } else {
                f = null;
            }

            if (f != null) {
                // The target fragment is how the dialog finds its preference and reports the
                // chosen value back to this fragment.
                f.setTargetFragment(this, 0);
                f.show(fragmentManager, "androidx.preference.PreferenceFragment.DIALOG");
                return;
            } else {
                Log.i("RescueSetting", "onDisplayPreferenceDialog, f is null.");
            }
        }
        // Reached when a dialog is already open or the preference is not a
        // ShowWhenClockedListPreference, so the library's default handling applies.
        super.onDisplayPreferenceDialog(preference);
    }
}
