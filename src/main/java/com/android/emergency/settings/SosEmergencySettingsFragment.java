/*
 * Settings screen with two SOS switches, automatic SOS message sending and automatic SOS dialing,
 * plus an animation and a recording preview. Turning a switch on runs a chain: onPreferenceChange
 * checks permissions, then either asks for them or shows a tips dialog, and
 * onRequestPermissionsResult checks them again. After that, checkEmergencyContact or
 * checkDialContact either enables the switch or opens the contact screen for a result. The two
 * pending flags are shared state that tells onActivityResult which switch the returning contact
 * screen served. Switch state lives in Settings.System through the static helpers of
 * SosEmergencyContactSettings, and onResume reloads it into the switches.
 */
package com.android.emergency.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;

import com.android.emergency.R;
import com.android.emergency.EmergencyCallManager;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.preferences.ImageViewPreference;
import com.android.emergency.preferences.PreviewRecordPreference;

/**
 * The fragment for displaying sos emergency settings.
 */

public class SosEmergencySettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * onRequestPermissionsResult routes on the two permission codes, and onActivityResult accepts
     * only VIEWCONTACT_REQUESTCODE from the contact screen.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final int AUTO_DIAL_PERMISSION_REQUEST_CODE = 200;
    private static final int VIEWCONTACT_REQUESTCODE = 1000;
    private static final String TAG = "SosEmergencySettingsFragment";
    /**
     * Bound in onCreate from the preference XML, and the SMS switch is used unconditionally, so
     * that resource must contain it.
     */
    SwitchPreference autoSendSosSmsSwitch;
    /**
     * Found in onCreate but removed from the screen when auto dial is unsupported; later code
     * touches it only behind EmergencyUtils.autoDialSupported or on paths started by its change
     * listener, which is only set when supported.
     */
    SwitchPreference autoDialSosNumberSwitch;
    private ImageViewPreference animationPreference;
    private PreviewRecordPreference previewRecordPreference;
    /**
     * Set when the contact screen is opened for the SMS switch and cleared in onActivityResult
     * once a contact exists; each check method skips opening the screen while the other flag is
     * set, so one round trip serves a single switch.
     */
    boolean addEmergencyContactPending;
    boolean addDialContactPending;
    /**
     * Kept so onDestroy can dismiss the add-contact failure dialog if it is still open.
     */
    private AlertDialog contactFailDialog;

    /**
     * With contacts present, the switch turns on, the setting is stored as enabled, the privacy
     * statement is recorded as agreed and an event is reported. Otherwise the flag is raised and
     * the contact screen opened, unless a dial-contact round trip is already pending, in which
     * case nothing happens.
     */
    private void checkEmergencyContact() {
        if (EmergencyUtils.hasEmergencyContacts(getActivity())) {
            Log.d(TAG, "checkEmergencyContact, emergency contacts exist.");
            autoSendSosSmsSwitch.setChecked(true);
            SosEmergencyContactSettings.setAutoSendSosSmsEnabled(getActivity(), true);
            SosEmergencyContactSettings.setSosPrivacyStatementAgreed(getActivity(), true);
            EmergencyCallManager.initReporter(getActivity().getApplicationContext());
            EmergencyCallManager.reportEvent(4116);
        } else {
            Log.d(TAG, "checkEmergencyContact, emergency contacts not exist.");
            if (!addDialContactPending) {
                addEmergencyContactPending = true;
                startViewContactActivity();
            }
        }
    }

    /**
     * Follows the same pattern as checkEmergencyContact for the dial switch, but records no
     * privacy statement and reports no event.
     */
    private void checkDialContact() {
        if (EmergencyUtils.hasEmergencyContacts(getActivity())) {
            Log.d(TAG, "checkDialContact, dial contacts exist.");
            autoDialSosNumberSwitch.setChecked(true);
            SosEmergencyContactSettings.setAutoDialSosNumberEnabled(getActivity(), true);
        } else {
            Log.d(TAG, "checkDialContact, dial contacts not exist.");
            if (!addEmergencyContactPending) {
                addDialContactPending = true;
                startViewContactActivity();
            }
        }
    }


    /**
     * Opens the contact screen by explicit package and class name with a start-type extra of 1, so
     * its result returns to onActivityResult under VIEWCONTACT_REQUESTCODE.
     */
    final void startViewContactActivity() {
        Intent intent = new Intent();
        intent.setClassName("com.android.emergency",
                "com.android.emergency.view.ViewContactActivity");
        intent.putExtra("view_contact_start_type", 1);
        startActivityForResult(intent, VIEWCONTACT_REQUESTCODE);
    }

    /**
     * Both SEND_SMS and ACCESS_FINE_LOCATION must be granted; with no attached activity this
     * returns true, the opposite default to hasCallPhoneAndPhoneStatePermission.
     */
    private boolean hasSmsAndLocationPermission() {
        boolean permissionGranted = true;
        if (getActivity() != null) {
            int sendSmsPermission = getActivity()
                  .checkSelfPermission(Manifest.permission.SEND_SMS);
            int locationPermission = getActivity()
                  .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (sendSmsPermission != PackageManager.PERMISSION_GRANTED
                    || locationPermission != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        }
        return permissionGranted;
    }

    /**
     * Needs both CALL_PHONE and READ_PHONE_STATE; with no attached activity it returns false.
     */
    private boolean hasCallPhoneAndPhoneStatePermission() {
        boolean permissionGranted = false;
        if (getActivity() != null) {
            int callPhonePermission = getActivity()
                    .checkSelfPermission(Manifest.permission.CALL_PHONE);
            int phoneStatePermission = getActivity()
                    .checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (callPhonePermission == PackageManager.PERMISSION_GRANTED
                    && phoneStatePermission == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            }
        }
        return permissionGranted;
    }

    /**
     * Does nothing until onCreate has found the animation preference.
     */
    public final void setImageViewPrefMargin(int marginStart, int marginEnd) {
        if (animationPreference != null) {
            Log.d(TAG, "setImageViewPrefMargin");
            animationPreference.setAnimationMargins(marginStart,marginEnd);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult, resultCode " + resultCode
                + "requestCode " + requestCode);
        // A cancelled result counts like success because the outcome comes from checking again
        // whether contacts exist, not from the result code. Example: the SMS switch is turned on
        // with no contacts, so the flag is set and the contact screen opens. The user adds a
        // contact and presses back, giving RESULT_CANCELED, yet hasEmergencyContacts is now true,
        // so the switch turns on and the flag clears.
        if ((resultCode == Activity.RESULT_OK ||resultCode == Activity.RESULT_CANCELED)
                && requestCode == VIEWCONTACT_REQUESTCODE) {
            if (EmergencyUtils.hasEmergencyContacts(getActivity())) {
                if (addEmergencyContactPending) {
                    Log.d(TAG, "onActivityResult, add emergency contact success.");
                    addEmergencyContactPending = false;
                    autoSendSosSmsSwitch.setChecked(true);
                    SosEmergencyContactSettings.setAutoSendSosSmsEnabled(getActivity(), true);
                    SosEmergencyContactSettings.setSosPrivacyStatementAgreed(getActivity(), true);
                    EmergencyCallManager.initReporter(getActivity().getApplicationContext());
                    EmergencyCallManager.reportEvent(4116);
                }
                if (addDialContactPending) {
                    Log.d(TAG, "onActivityResult, add dial contact success.");
                    addDialContactPending = false;
                    autoDialSosNumberSwitch.setChecked(true);
                    SosEmergencyContactSettings.setAutoDialSosNumberEnabled(getActivity(), true);
                }
            } else {
                Log.d(TAG, "onActivityResult, add emergency contact fail.");
                String titleToast = "";
                String summaryToast = "";
                // Title and message follow the pending flag; if both flags were set, the dial
                // texts win because they are assigned last, and with neither set both stay empty.
                if (addEmergencyContactPending) {
                    titleToast = getActivity().getResources().getString(
                            R.string.unable_send_help_info);
                    summaryToast = getActivity().getResources().getString(
                            R.string.unable_auto_dial_dialog_summary);
                }
                if (addDialContactPending) {
                    titleToast = getActivity().getResources().getString(
                            R.string.unable_auto_dial_dialog_title);
                    summaryToast = getActivity().getResources().getString(
                            R.string.unable_auto_dial_dialog_summary);
                }

                String cancelButton =getActivity().getResources().getString(R.string.cancel);
                String addButton =getActivity().getResources().getString(
                        R.string.unable_auto_dial_dialog_add);
                // The dialog theme is looked up by name at runtime; getIdentifier returns 0 when
                // the name does not resolve, and the builder then uses its default alert theme.
                int theme = getActivity().getResources().getIdentifier(
                        "androidhwext:style/Theme.Emui.Dialog.Alert.Positive", null, null);

                AlertDialog.Builder addFailDialog = new AlertDialog.Builder(getActivity(),theme);
                addFailDialog.setTitle(titleToast);
                addFailDialog.setMessage(summaryToast);
                addFailDialog.setPositiveButton(addButton, new ContactFailAddListener(this));
                addFailDialog.setNegativeButton(cancelButton,new ContactFailCancelListener(this));
                contactFailDialog = addFailDialog.create();
                contactFailDialog.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sos_emergency_contact);
        animationPreference = (ImageViewPreference) findPreference(
                "auto_send_sos_sms_animation");
        autoSendSosSmsSwitch = (SwitchPreference) findPreference(
                "auto_send_sos_sms_switch");
        // The summary is formatted with EmergencyUtils.sosMessageSummaryValue, and the initial
        // checked state comes from Settings.System; setChecked does not go through the change
        // listener, so loading runs none of the enable flow.
        autoSendSosSmsSwitch.setSummary(getActivity().getString(
                R.string.auto_send_sos_message_with_location, EmergencyUtils.sosMessageSummaryValue));
        autoSendSosSmsSwitch.setChecked(
                SosEmergencyContactSettings.isAutoSendSosSmsEnabled(getActivity()));
        autoSendSosSmsSwitch.setOnPreferenceChangeListener(this);
        autoDialSosNumberSwitch = (SwitchPreference) findPreference(
                "auto_dial_sos_number_switch");
        previewRecordPreference = (PreviewRecordPreference) findPreference(
                "sos_preview_record");
        // Without auto dial support the dial switch and preview preference are removed from the
        // screen but stay in their fields, which is why onPause and onDestroy touch
        // previewRecordPreference only under the same flag.
        if(EmergencyUtils.autoDialSupported) {
            autoDialSosNumberSwitch.setChecked(
                    SosEmergencyContactSettings.isAutoDialSosNumberEnabled(getActivity()));
                    autoDialSosNumberSwitch.setOnPreferenceChangeListener(this);
            previewRecordPreference.setOnPreferenceClickListener(this);
        } else {
            PreferenceScreen emergencyContactScreen = getPreferenceScreen();
            emergencyContactScreen.removePreference(autoDialSosNumberSwitch);
            emergencyContactScreen.removePreference(previewRecordPreference);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (animationPreference != null) {
            animationPreference.releaseAnimation();
        }
        // Dialogs that are still open are dismissed here so they do not outlive the fragment.
        if (permissionTipsDialog != null) {
            permissionTipsDialog.dismiss();
        }
        if(EmergencyUtils.autoDialSupported) {
            previewRecordPreference.releasePlayer();
        }
        if(contactFailDialog != null){
            contactFailDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(EmergencyUtils.autoDialSupported) {
            previewRecordPreference.stopPlayback();
        }
    }

    /**
     * Holds the permission tips dialog shown from onPreferenceChange so onDestroy can dismiss it;
     * it stays null until that dialog is first created.
     */
    private AlertDialog permissionTipsDialog = null;
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true at the end lets the framework set the switch to newValue, so a switch
        // turned on shows as on at once, even while permissions or a contact are still being
        // requested; the denied path in onRequestPermissionsResult unchecks it.
        if (preference != null && newValue != null) {
            boolean on = (Boolean) newValue;
            if ("auto_send_sos_sms_switch".equals(preference.getKey())) {
                // Only a real change from the current checked state starts the enable or disable
                // flow.
                if (on != autoSendSosSmsSwitch.isChecked()) {
                    Log.d(TAG, "onPreferenceChange is changed");
                    if (on) {
                        // Enabling has three outcomes. If the permissions are already held, the
                        // contact check runs at once. Otherwise, when EmergencyUtils says tips are
                        // due, a non-cancelable tips dialog offers settings or cancel. Failing
                        // both, the permissions are requested and the answer arrives in
                        // onRequestPermissionsResult.
                        if (hasSmsAndLocationPermission()) {
                            checkEmergencyContact();
                        } else if (EmergencyUtils.shouldShowPermissionTips(getActivity())) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                return true;
                            }
                            String setting = activity.getResources()
                                    .getString(R.string.popup_button_gotosettings);
                            String cancel = activity.getResources()
                                    .getString(R.string.popup_button_cancel);
                            int tipsTheme = activity.getResources()
                                    .getIdentifier("Theme.EmergencyPermissionTips", null, null);
                            View content = View.inflate(activity,
                                    R.layout.emergency_permission_tips, null);
                                AlertDialog.Builder tipsDialog = new AlertDialog.Builder(activity, tipsTheme);
                                tipsDialog.setView(content);
                                tipsDialog.setPositiveButton(
                                        setting, new PermissionTipsSettingsListener(this));
                                tipsDialog.setNegativeButton(
                                        cancel,new PermissionTipsCancelListener(this));
                            permissionTipsDialog = tipsDialog.create();
                            permissionTipsDialog.setCancelable(false);
                            permissionTipsDialog.show();
                        } else {
                            EmergencyUtils.requestSosSmsPermissions(this);
                        }
                    } else {
                        // Turning off needs no permission or contact: the switch and the stored
                        // setting are cleared and an event is reported.
                        autoSendSosSmsSwitch.setChecked(false);
                        SosEmergencyContactSettings.setAutoSendSosSmsEnabled(getActivity(), false);
                        EmergencyCallManager.initReporter(getActivity().getApplicationContext());
                        EmergencyCallManager.reportEvent(4117);
                    }
                }
            }
            if ("auto_dial_sos_number_switch".equals(preference.getKey())) {
                if (on != autoDialSosNumberSwitch.isChecked()) {
                    Log.d(TAG, "AutoDialSosNumberPre is changed");
                    if (on) {
                        if (hasCallPhoneAndPhoneStatePermission()) {
                            checkDialContact();
                        } else {
                            // The answer arrives in onRequestPermissionsResult, which checks both
                            // permissions again before calling checkDialContact.
                            EmergencyUtils.requestAutoDialPermissions(this);
                        }
                    } else {
                        // Unlike the SMS switch, turning dial off reports no event.
                        autoDialSosNumberSwitch.setChecked(false);
                        SosEmergencyContactSettings.setAutoDialSosNumberEnabled(getActivity(),
                                false);
                    }
                }
            }
        }
        return true;
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the preview preference gets this listener, set in onCreate when auto dial is
        // supported; a click starts its playback, which onPause stops.
        if(null != preference) {
            if ("sos_preview_record".equals(preference.getKey())) {
                Log.d(TAG, "PreviewRecordPreference is clicked");
                previewRecordPreference.startPlayback();
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult requestCode " + requestCode);

        // Each branch checks the live permission state instead of reading grantResults, so
        // granting only one of the two permissions counts as denied and unchecks the switch.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (hasSmsAndLocationPermission()) {
                Log.d(TAG, "onRequestPermissionsResult, send sos sms permission granted.");
                checkEmergencyContact();
            } else {
                Log.d(TAG, "onRequestPermissionsResult, send sos sms permission not granted.");
                autoSendSosSmsSwitch.setChecked(false);
            }
            // Runs after either outcome of the SMS request, but not for the dial request.
            EmergencyUtils.handleSmsPermissionResult(getActivity());
        } else if (requestCode == AUTO_DIAL_PERMISSION_REQUEST_CODE) {
            if (hasCallPhoneAndPhoneStatePermission()) {
                Log.d(TAG, "onRequestPermissionsResult, dial sos number permission granted.");
                checkDialContact();
            } else {
                Log.d(TAG, "onRequestPermissionsResult, dial sos number permission not granted.");
                autoDialSosNumberSwitch.setChecked(false);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading Settings.System on every resume brings the switches in line with values stored
        // by the contact flows or by other callers of the static setters.
        boolean on = SosEmergencyContactSettings.isAutoSendSosSmsEnabled(getActivity());
        boolean dialOn = SosEmergencyContactSettings.isAutoDialSosNumberEnabled(getActivity());
        Log.d(TAG, "onResume isAutoSendSosSmsSwitchOn " + on
                + "isAutoDialSosNumberSwitchOn " + dialOn);
        autoSendSosSmsSwitch.setChecked(on);
        if(EmergencyUtils.autoDialSupported) {
            autoDialSosNumberSwitch.setChecked(dialOn);
        }
    }
}
