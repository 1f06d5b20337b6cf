/*
 * Full-screen SOS activity that can appear over the lock screen. It starts the SOS session through
 * ReminderManager and then receives that manager's callbacks. onCreate sets window and system UI
 * flags, wires the cancel and information buttons, starts or resumes the SOS session, registers
 * this activity as the callback, enables the in-call service component, and may begin sending SOS
 * messages. The callbacks drive the reminder banner, the privacy update dialog and the exit
 * requests. Each dialog is non-cancelable, and the permission-tips and stop-sharing dialogs also
 * show a cover view that blocks other clicks. onDestroy hangs up any auto call, disables the
 * component, releases the call manager and dismisses any open dialogs. It stops the SOS session
 * only if no state save happened since the last resume.
 */
package com.android.emergency.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.emergency.EmergencyCallManager;
import com.android.emergency.EmergencyDialog;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.InCallServiceImpl;
import com.android.emergency.PrivacyLinkSpan;
import com.android.emergency.R;
import com.android.emergency.ReminderManager;
import com.android.emergency.SimplifiedInfoCallback;
import com.android.emergency.SosCall;
import com.android.emergency.settings.SosEmergencyContactSettings;
import com.huawei.android.view.ViewEx;
import com.huawei.android.view.WindowManagerEx;

public class EmergencyNumberActivity extends Activity implements View.OnClickListener,
        SimplifiedInfoCallback {

    private static final String TAG = "EmergencyNumberActivity";

    /**
     * Resolved at runtime with getIdentifier and a null type and package, so the string must carry
     * its full package-qualified name. An unknown name yields 0, which is then passed to
     * EmergencyDialog as the theme.
     */
    private static final String DARK_DIALOG_THEME =
            "androidhwext:style/Theme.Emui.Dark.Emphasize.Dialog.Alert";

    /**
     * Combined once and applied in onCreate, then applied again on every focus change.
     */
    private static final int systemUiFlags =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    0x400000
                            | ViewEx.getStatusBarFlag(3);

    private EmergencyDialog stopShareDialog;

    private EmergencyDialog privacyDialog;

    /**
     * True at start and after each onResume, and false after onSaveInstanceState. onDestroy stops
     * the SOS session only while this is true. A destroy that follows a state save keeps the
     * session for the recreated activity, which skips startSos because its saved entry type is 1.
     */
    private boolean isInForeground = true;

    private Button emergencyInfoButton = null;

    private ImageButton cancelButton = null;

    private TextView cancelText = null;

    TextView remindText;

    RelativeLayout remindContainer;

    /**
     * Last banner code accepted by onRemindStateChanged, from 0 to 3. It is passed to the
     * simplified info screen as an extra.
     */
    private int reminderState = 0;

    // Cover layout shown while a dialog is displayed to block other clicks.
    private View coverView;

    private EmergencyDialog permissionTipsDialog = null;

    /**
     * Limits the permission tips dialog to one showing per activity instance, although
     * startSosFlow runs from both onCreate and onSosServiceConnected.
     */
    private boolean permissionTipsShown = false;

    /**
     * Does nothing unless automatic SOS messages are enabled and SOS is both supported and
     * available. With the emergency permissions granted, it asks ReminderManager to send SOS
     * messages. Otherwise it shows the permission tips dialog once. Because it runs on create and
     * again when the service connects, the send request can be issued twice.
     */
    private void startSosFlow(Context context) {
        if (!SosEmergencyContactSettings.isAutoSendSosSmsEnabled(getApplicationContext())
                || !EmergencyUtils.isSosSupported(getApplicationContext())
                || !EmergencyUtils.isSosFeatureAvailable(getApplicationContext())) {
            return;
        }

        if (EmergencyUtils.hasEmergencyPermissions(this)) {
            Log.i(TAG, "start send sos sms");
            ReminderManager.getInstance().startSendSosSms(context);
        } else if (!permissionTipsShown) {
            final String positiveText = getResources().getString(R.string.popup_button_gotosettings);
            final String negativeText = getResources().getString(R.string.popup_button_cancel);
            // The dialog cannot be cancelled and the cover blocks the screen, so only the two
            // button listeners can move on from here.
            int themeId = getResources().getIdentifier(DARK_DIALOG_THEME, null, null);
            View layoutView = View.inflate(this, R.layout.emergency_permission_tips_dark, null);
            permissionTipsDialog = new EmergencyDialog(this, themeId, false);
            permissionTipsDialog.setView(layoutView);
            permissionTipsDialog.setButton(positiveText, new PermissionTipsSettingsListener(this));
            permissionTipsDialog.setButton2(negativeText, new PermissionTipsCancelListener(this));
            permissionTipsDialog.setCancelable(false);
            permissionTipsDialog.show();
            setCoverVisible(true);
            permissionTipsShown = true;
        }
    }

    void setCoverVisible(boolean isVisible) {
        if (coverView != null) {
            coverView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Switches the manifest component without killing the app. onCreate enables it and onDestroy
     * disables it, so it is enabled only while this screen exists.
     */
    private void setInCallServiceEnabled(boolean enabled) {
        ComponentName componentName = new ComponentName(this, InCallServiceImpl.class);
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            int status = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            packageManager.setComponentEnabledSetting(componentName, status, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public final void onSosServiceConnected() {
        Log.i(TAG, "service connected.");
        startSosFlow(getApplicationContext());
    }

    @Override
    public final void onRemindStateChanged(int newState) {
        switch (newState) {
            case 0:
                remindContainer.setVisibility(View.GONE);
                reminderState = 0;
                break;
            case 1:
                remindContainer.setVisibility(View.VISIBLE);
                remindText.setText(getString(R.string.share_location_background_tips));
                reminderState = 1;
                break;
            case 2:
                remindContainer.setVisibility(View.VISIBLE);
                remindText.setText(getString(R.string.notify_contact_fail_no_sim));
                reminderState = 2;
                break;
            case 3:
                remindContainer.setVisibility(View.VISIBLE);
                remindText.setText(getString(R.string.notify_contact_fail_no_service));
                reminderState = 3;
                break;
            default:
                break;
        }
    }

    @Override
    public final void showPrivacyStatementUpdate() {
        // Skipped when automatic SOS messages are off, so no dialog is shown.
        if (!SosEmergencyContactSettings.isAutoSendSosSmsEnabled(getApplicationContext())) {
            return;
        }
        String title = getResources().getString(R.string.sos_privacy_statement_update_title);
        View view = View.inflate(this, R.layout.sos_privacy_statement_update_dialog, null);

        TextView notificationContent1 = (TextView) view.findViewById(R.id.notification_content1);
        // The first paragraph is formatted with EmergencyUtils.privacyStatementNumber and the
        // number 30.
        notificationContent1.setText(
                getResources().getString(R.string.sos_privacy_statement_update_content1,
                        EmergencyUtils.privacyStatementNumber, 30));

        TextView notificationContent2 = (TextView) view.findViewById(R.id.notification_content2);
        String hyperLinkString = getString(R.string.auto_send_help_sms_notification_title);
        String fullString = getString(R.string.sos_privacy_statement_update_content2, hyperLinkString);
        // The link text is located inside the formatted string so a span can cover just that
        // range.
        int startIndex = fullString.indexOf(hyperLinkString);
        int endIndex = startIndex + hyperLinkString.length();

        SpannableString spannableString = new SpannableString(fullString);
        // If the link text is not found, startIndex is -1 and the check fails. The paragraph is
        // then shown as plain text without a link.
        if (startIndex >= 0 && endIndex <= spannableString.length()) {
            spannableString.setSpan(new PrivacyLinkSpan(this, "sos_privacy_statement"),
                    startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (notificationContent2 != null) {
            notificationContent2.setText(spannableString);
            // LinkMovementMethod is needed for taps on the PrivacyLinkSpan to reach it.
            notificationContent2.setMovementMethod(LinkMovementMethod.getInstance());
        }

        String positiveText = getResources().getString(R.string.button_agree);
        int themeId = getResources().getIdentifier(DARK_DIALOG_THEME, null, null);
        privacyDialog = new EmergencyDialog(this, themeId, false);
        privacyDialog.setTitle(title);
        privacyDialog.setView(view);
        privacyDialog.setButton(positiveText, new PrivacyAgreeListener(this));
        privacyDialog.setButton2(getText(android.R.string.cancel), new PrivacyCancelListener(this));
        privacyDialog.setCancelable(false);
        // Unlike the other two dialogs, this one is shown without the cover view.
        privacyDialog.show();
    }

    @Override
    public final void onSosExitRequested() {
        // handleSosExit runs only when the exit state is 0, but the activity always finishes.
        if (EmergencyUtils.getSosExitState(getApplicationContext()) == 0) {
            EmergencyUtils.handleSosExit(this);
        }
        finish();
    }

    @Override
    public final void onExitSosBackground() {
        Log.i(TAG, "exitSosBackground");
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.cancel_button:
                // fall-through
            case R.id.cancel_tv:
                // While location is shared, a confirmation dialog is shown and the actual exit is
                // left to its listeners. Otherwise the tap exits immediately, in the same way as
                // onSosExitRequested.
                if (ReminderManager.getInstance().isSharingLocation()) { // only when sharing location.
                    SpannableString spannableString = new SpannableString(getText(R.string.exit));
                    // The colour span covers the whole exit label, from 0 to its length.
                    spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.delete_btn_text)), 0,
                            spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    int themeId = getResources().getIdentifier(DARK_DIALOG_THEME, null, null);
                    stopShareDialog = new EmergencyDialog(this, themeId, false);

                    stopShareDialog.setMessage(getText(R.string.stop_share_location_prompt_content));

                    stopShareDialog.setButton(spannableString, new StopShareConfirmListener(this));
                    stopShareDialog.setButton2(getText(android.R.string.cancel), new StopShareCancelListener(this));
                    // Only its buttons hide the cover again.
                    stopShareDialog.setCancelable(false);
                    stopShareDialog.show();
                    setCoverVisible(true); //Prevent other button clicks
                } else {
                    if (EmergencyUtils.getSosExitState(getApplicationContext()) == 0) {
                        EmergencyUtils.handleSosExit(this);
                    }
                    finish();
                }
                break;
            case R.id.emergency_information_tv:
                Intent simplifiedinfoIntent = new Intent();
                simplifiedinfoIntent.setClassName("com.android.emergency",
                        "com.android.emergency.view.ViewSimplifiedInfoActivity");
                // The info screen receives the current banner code.
                simplifiedinfoIntent.putExtra("sos_reminder_visible", reminderState);
                startActivity(simplifiedinfoIntent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Orientation is chosen before super.onCreate: user rotation where EmergencyUtils allows
        // it, otherwise fixed portrait.
        setRequestedOrientation(
                EmergencyUtils.isRotationSupported ? ActivityInfo.SCREEN_ORIENTATION_USER
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        EmergencyUtils.registerActivity(this);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Lets the window appear over the lock screen, turns the screen on, and keeps it on while
        // this activity is shown.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DITHER;
        // Adds vendor window flag 512 to the same LayoutParams before they are written back on the
        // next line.
        new WindowManagerEx.LayoutParamsEx(layoutParams).addHwFlags(512);
        getWindow().setAttributes(layoutParams);

        getWindow().setStatusBarColor(getColor(R.color.sos_navi_background_color));
        getWindow().setNavigationBarColor(getColor(R.color.sos_navi_background_color));
        setContentView(R.layout.emergency_number_activity_layout);
        emergencyInfoButton = (Button) findViewById(R.id.emergency_information_tv);
        // The information button is wired only when SOS is supported and available. Otherwise it
        // is hidden and gets no listener.
        if (EmergencyUtils.isSosSupported(getApplicationContext())
                && EmergencyUtils.isSosFeatureAvailable(getApplicationContext())) {
            EmergencyCallManager.configureButton(emergencyInfoButton, 1);
            emergencyInfoButton.setOnClickListener(this);
        } else {
            emergencyInfoButton.setVisibility(View.GONE);
        }

        EmergencyCallManager.configureButton(findViewById(R.id.emergency_call_tv), 0);

        cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        cancelText = (TextView) findViewById(R.id.cancel_tv);
        cancelText.setOnClickListener(this);

        remindText = (TextView) findViewById(R.id.remind);
        remindContainer = (RelativeLayout) findViewById(R.id.remind_container);
        remindText.getViewTreeObserver().addOnGlobalLayoutListener(
                new RemindLayoutListener(this));

        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

        // Looked up before startSosFlow runs below, so that flow can show the cover.
        coverView = findViewById(R.id.dialog_cover);

        int entryType = 0;
        if (savedInstanceState != null) {
            // Without saved state, entryType stays 0 and a new SOS session is started.
            entryType = savedInstanceState.getInt("sos_entry_type", 0);
            Log.i(TAG, "onCreate entryType " + entryType);
        }

        // 1 means the activity is being restored from a saved state.
        if (entryType != 1) {
            ReminderManager.getInstance().startSos(getApplicationContext());
        }
        ReminderManager.getInstance().registerCallback(this);

        setInCallServiceEnabled(true);

        // initReporter runs before reportEvent(4112).
        EmergencyCallManager.initReporter(getApplicationContext());
        EmergencyCallManager.reportEvent(4112);
        startSosFlow(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy().");
        super.onDestroy();
        // ReminderManager is told that the UI is gone before any calls are torn down.
        ReminderManager.getInstance().onSosUiDestroyed(getApplicationContext());
        SosCall currentAutoDialCall = EmergencyCallManager.getInstance().getAutoDialCall();
        // An auto-dialled call is hung up when this screen goes away. If the manager still reports
        // a current call, the in-call screen is brought up.
        if (currentAutoDialCall != null && currentAutoDialCall.getCall() != null) {
            currentAutoDialCall.getCall().disconnect();
        }
        if (EmergencyCallManager.getInstance().getCurrentCall() != null) {
            TelecomManager telecomManager =
                    (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            telecomManager.showInCallScreen(false);
        }

        // Disables the component enabled in onCreate, then releases the call manager.
        setInCallServiceEnabled(false);
        EmergencyCallManager.getInstance().release();

        // Each dialog field is null if that dialog was never created. Otherwise it is dismissed
        // whether or not it is showing.
        if (privacyDialog != null) {
            privacyDialog.dismiss();
        }
        if (stopShareDialog != null) {
            stopShareDialog.dismiss();
        }
        if (permissionTipsDialog != null) {
            permissionTipsDialog.dismiss();
        }
        if (isInForeground) {
            ReminderManager.getInstance().stopSos(getApplicationContext());
        }
        ReminderManager.getInstance().removeCallback(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause().");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop unregistered it.
        EmergencyUtils.registerActivity(this);
        // Clears the state-save marker, so a destroy from here on stops the SOS session.
        isInForeground = true;
        Log.d(TAG, "onResume().");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // With a null bundle nothing is saved and isInForeground stays true. Otherwise entry type
        // 1 is written, so the recreated activity skips startSos.
        if (outState != null) {
            super.onSaveInstanceState(outState);
            outState.putInt("sos_entry_type", 1);
            isInForeground = false;
            Log.i(TAG, "onSaveInstanceState");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EmergencyUtils.unregisterActivity(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The flags are reapplied on every focus change, for example after a dialog closes, so the
        // immersive full-screen layout stays in place.
        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(systemUiFlags);
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
