/*
 * Runs a short, cancellable countdown over the lock screen before emergency help starts. onCreate
 * restores the count, sets window flags, fills the views, restricts the status bar and may show a
 * permission dialog with a cover view behind it. onResume redraws the count and starts a
 * one-second Timer running CountDownTask. onStop cancels that timer and lifts the status bar
 * restriction, so each resume begins with a fresh timer. cancelTime is the count that the resume
 * logic and the handler work from; when it is already 0 on resume, MSG_START_SOS is posted at
 * once.
 */
package com.android.emergency.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.emergency.EmergencyCallManager;
import com.android.emergency.EmergencyDialog;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;
import com.android.emergency.preferences.EmergencyContactsPreference;
import com.android.emergency.settings.SosEmergencyContactSettings;
import com.huawei.android.app.StatusBarManagerEx;
import com.huawei.android.view.ViewEx;
import com.huawei.android.view.WindowManagerEx;
import com.huawei.android.widget.HwLockPatternUtilsEx;

import java.util.Collections;
import java.util.Timer;

public class ViewCountDownActivity extends Activity implements View.OnClickListener {
    /**
     * Bundle key under which onSaveInstanceState stores the count and onCreate reads it back.
     */
    private static final String COUNT_DOWN_TIME_KEY = "count_down_time_key";
    private static final String TAG = "ViewCountDownActivity";
    /**
     * Seconds still shown on the counter. It starts at 3, onCreate may replace it from the saved
     * bundle, and onResume treats 0 as the moment to post MSG_START_SOS instead of waiting for a
     * tick.
     */
    int cancelTime = 3;
    /**
     * Created with the activity, before onCreate runs; onResume posts MSG_START_SOS to it.
     */
    Handler countDownHandler = new CountDownHandler(this);
    private ImageButton cancelButton = null;
    private TextView cancelText = null;
    private TextView countDownText = null;
    /**
     * Non-null only from onResume until the next cancelTimer call; a java.util.Timer runs its
     * tasks on its own background thread, not the UI thread.
     */
    private Timer countDownTimer = null;
    /**
     * Overlay shown behind the permission dialog. It stays null if the layout has no dialog_cover
     * view, and setCoverVisible then does nothing.
     */
    private View coverView = null;
    /**
     * Set only when onCreate shows the permission tips; onDestroy dismisses it if set.
     */
    private EmergencyDialog permissionDialog = null;
    private TextView seekHelpText = null;
    private TextView sendSmsNotifyText = null;
    private Vibrator vibrator = null;

    /**
     * Uses GONE rather than INVISIBLE, so a hidden cover takes no layout space.
     */
    final void setCoverVisible(boolean isVisible) {
        if (this.coverView != null) {
            this.coverView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true only when auto-sending SOS SMS is on, SMS is available and permitted, and at
     * least one stored contact survives deserializeAndFilter. If any of the first three checks
     * fails, preferences are not read and the result is false.
     */
    private boolean hasEmergencyContacts() {
        if (SosEmergencyContactSettings.isAutoSendSosSmsEnabled(getApplicationContext()) && EmergencyUtils.isSmsAvailable(getApplicationContext()) && EmergencyUtils.hasSmsPermission(getApplicationContext())) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String storedContacts = "";
            try {
                // Contacts are expected as one string; if the key holds a string set, getString
                // throws ClassCastException and the catch below reads the set instead.
                storedContacts = preferences.getString("emergency_contacts", "");
            } catch (ClassCastException e) {
                // Joins the set members with "|" so the same deserializer can read them, e.g.
                // {"a", "b"} becomes "a|b". A set has no fixed iteration order.
                storedContacts = TextUtils.join("|",
                        preferences.getStringSet("emergency_contacts", Collections.emptySet()));
            }
            if (!EmergencyContactsPreference.deserializeAndFilter("emergency_contacts", getApplicationContext(), storedContacts).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Safe to call repeatedly: cancel stops further runs, and nulling the field makes later calls
     * no-ops until onResume creates a new timer.
     */
    final void cancelTimer() {
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
    }

    private void setStatusBarDisabled(boolean isDisabled) {
        // Passing false sends an empty mask, which lifts the restrictions the true call set.
        // onStop passes false, so the status bar stays restricted only while the activity is shown,
        // from onCreate or onResume until it stops.
        new StatusBarManagerEx().disable(getApplicationContext(), isDisabled ? 39911424 : 0);
    }

    /**
     * Shows cancelTime, vibrates for 200 ms on each update and copies the shown digit into the
     * content description so accessibility services announce it. Does nothing before onCreate has
     * found countDownText.
     */
    final void updateCountDownText() {
        Log.i(TAG, "setCountRedialText mCancelTime = " + this.cancelTime);
        if (this.countDownText != null) {
            this.countDownText.setText(String.valueOf(this.cancelTime));
            if (this.vibrator != null) {
                this.vibrator.vibrate(200L);
            }
            if (this.countDownText != null) {
                this.countDownText.setContentDescription(this.countDownText.getText());
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Stops the timer after the base class has handled back, so no further tick is scheduled
        // once finishing has begun.
        super.onBackPressed();
        cancelTimer();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored. Only the two cancel controls act; any other id returns without
        // effect.
        if (view != null) {
            switch (view.getId()) {
                case R.id.cancel_button:
                case R.id.cancel_text:
                    // Cancels before finishing so the timer does not keep ticking after the user
                    // cancels.
                    cancelTimer();
                    finish();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        // Set before super.onCreate.
        setRequestedOrientation(EmergencyUtils.isRotationSupported
                ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        // When SOS may not start, the activity finishes before registering itself or touching any
        // view, so every view field stays null.
        if (!EmergencyUtils.canStartSos(this)) {
            finish();
            return;
        }
        EmergencyUtils.registerActivity(this);
        if (savedInstanceState != null) {
            // A restored count replaces the default 3; a bundle without the key also yields 3.
            this.cancelTime = savedInstanceState.getInt(COUNT_DOWN_TIME_KEY, 3);
            Log.i(TAG, "onCreate mCancelTime " + this.cancelTime);
        }
        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        // Shows the window over the keyguard, turns the screen on and keeps it on. All are applied
        // before the content view is set.
        winParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        winParams.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        winParams.flags |= WindowManager.LayoutParams.FLAG_DITHER;
        new WindowManagerEx.LayoutParamsEx(winParams).addHwFlags(-2147483136);
        getWindow().setAttributes(winParams);
        getWindow().setStatusBarColor(getColor(R.color.sos_navi_background_color));
        setContentView(R.layout.emergency_call_count_down);
        this.seekHelpText = (TextView) findViewById(R.id.seek_help);
        this.seekHelpText.setText(R.string.sos_emergency);
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.countDownText = (TextView) findViewById(R.id.count_down);
        this.cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        this.cancelButton.setOnClickListener(this);
        this.cancelText = (TextView) findViewById(R.id.cancel_text);
        this.cancelText.setOnClickListener(this);
        this.cancelText.setText(R.string.cancel_countdown);
        this.sendSmsNotifyText = (TextView) findViewById(R.id.send_sms_notify);
        // Hidden by default and revealed just below only when hasEmergencyContacts confirms that a
        // contact would receive the SMS.
        this.sendSmsNotifyText.setVisibility(View.GONE);
        this.coverView = findViewById(R.id.dialog_cover);
        Log.i(TAG, "isAutoSendSosSmsSwitchOn() " + SosEmergencyContactSettings.isAutoSendSosSmsEnabled(getApplicationContext()));
        if (hasEmergencyContacts()) {
            this.sendSmsNotifyText.setText(R.string.send_sms_notify_emergency_contact);
            this.sendSmsNotifyText.setVisibility(View.VISIBLE);
        }
        // Sets a fixed value rather than ORing into the current flags, so any UI visibility flags
        // set earlier are dropped.
        getWindow().getDecorView().setSystemUiVisibility(0x401402 | ViewEx.getStatusBarFlag(3));
        // Matched by setStatusBarDisabled(false) in onStop.
        setStatusBarDisabled(true);
        EmergencyCallManager.initReporter(getApplicationContext());
        EmergencyCallManager.reportEvent(4111);
        new HwLockPatternUtilsEx(this).requireStrongAuth(32, -1);
        com.huawei.android.app.WindowManagerEx.lockNow(null);
        // TextUtils.isEmpty is true for null as well, so the number list is loaded on a background
        // thread whenever the setting is missing or empty; otherwise no loader starts.
        if (TextUtils.isEmpty(Settings.System.getString(getContentResolver(), "customization_emergency_number_list"))) {
            new Thread(new NumberListLoader(this)).start();
        }
        // Tips appear only when auto-sending SMS is on but permissions are missing. The dialog
        // cannot be cancelled, so it closes only through its two buttons or in onDestroy, and the
        // cover is shown behind it.
        if (SosEmergencyContactSettings.isAutoSendSosSmsEnabled(getApplicationContext()) && !EmergencyUtils.hasEmergencyPermissions(this)) {
            Log.i(TAG, "show emergency permission tips in count activity");
            String goToSettings = getResources().getString(R.string.popup_button_gotosettings);
            String cancel = getResources().getString(R.string.popup_button_cancel);
            // getIdentifier returns 0 when no style with this name exists.
            int darkDialogTheme = getResources().getIdentifier("androidhwext:style/Theme.Emui.Dark.Emphasize.Dialog.Alert", null, null);
            View layout = View.inflate(this, R.layout.emergency_permission_tips_dark, null);
            this.permissionDialog = new EmergencyDialog(this, darkDialogTheme, true);
            this.permissionDialog.setView(layout);
            this.permissionDialog.setButton(goToSettings, new GoToSettingsListener(this));
            this.permissionDialog.setButton2(cancel, new CancelPermissionListener(this));
            this.permissionDialog.setCancelable(false);
            this.permissionDialog.show();
            setCoverVisible(true);
            Log.i(TAG, "show emergency permission tips in count activity end");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity's window.
        if (this.permissionDialog != null) {
            this.permissionDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home and back are swallowed; the power key is handled separately.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return true;
            // Power is always consumed. handlePowerKey runs on the down event only while
            // isPowerKeyConsumed reports false, and onKeyUp checks the same condition again.
            case KeyEvent.KEYCODE_POWER:
                if (!EmergencyUtils.isPowerKeyConsumed(this)) {
                    EmergencyUtils.handlePowerKey(this);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Unlike the down event, the up event is still passed on to the base class for every key.
        if (KeyEvent.KEYCODE_POWER == keyCode && !EmergencyUtils.isPowerKeyConsumed(this)) {
            EmergencyUtils.handlePowerKey(this);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // onStop undid these; they hold again while the countdown is shown.
        EmergencyUtils.registerActivity(this);
        setStatusBarDisabled(true);
        Log.i(TAG, "startCountDown()");
        updateCountDownText();
        // A count that has already reached 0 posts MSG_START_SOS now, e.g. after a restore where 1
        // was saved as 0. Any pending copy of the message is removed first, so only one is ever
        // queued.
        if (this.cancelTime == 0) {
            if (this.countDownHandler.hasMessages(CountDownHandler.MSG_START_SOS)) {
                this.countDownHandler.removeMessages(CountDownHandler.MSG_START_SOS);
            }
            this.countDownHandler.sendEmptyMessage(CountDownHandler.MSG_START_SOS);
        }
        // Cancelling first keeps a single timer even if onResume runs twice. The first tick comes
        // one second after resume, then one every second.
        cancelTimer();
        this.countDownTimer = new Timer();
        this.countDownTimer.schedule(new CountDownTask(this), 1000, 1000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // With a null bundle, both the base call and the save are skipped.
        if (outState != null) {
            super.onSaveInstanceState(outState);
            // Stores one less than the current count, e.g. 2 while 3 is showing, so a recreated
            // activity continues one step further on. A count of 1 is saved as 0, which makes
            // onResume post MSG_START_SOS at once.
            outState.putInt(COUNT_DOWN_TIME_KEY, this.cancelTime - 1);
            Log.i(TAG, "onSaveInstanceState mCancelTime " + this.cancelTime);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes what onResume set up. The timer stops while the activity is hidden, and onResume
        // starts a new one from the current cancelTime.
        EmergencyUtils.unregisterActivity(this);
        setStatusBarDisabled(false);
        cancelTimer();
    }
}
