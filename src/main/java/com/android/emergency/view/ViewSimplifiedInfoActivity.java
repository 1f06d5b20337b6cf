/*
 * Shows a simplified emergency info screen over the keyguard, with the screen turned on and kept
 * on. A reminder banner is chosen by an int type, first from the intent extra sos_reminder_visible
 * in onCreate and later from ReminderManager through the SimplifiedInfoCallback methods, two of
 * which finish the screen. System bars are hidden on resume and again on focus changes. On each
 * resume, a no-info layout is shown or hidden depending on whether emergency info exists.
 */
package com.android.emergency.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.emergency.CutoutHelper;
import com.android.emergency.EmergencyCallManager;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;
import com.android.emergency.ReminderManager;
import com.android.emergency.SimplifiedInfoCallback;
import com.huawei.android.view.ViewEx;
import com.huawei.android.view.WindowManagerEx;
import com.huawei.internal.logging.MetricsEventEx;
import com.huawei.internal.logging.MetricsLoggerEx;

public class ViewSimplifiedInfoActivity extends Activity implements SimplifiedInfoCallback {
    private static final String TAG = "ViewSimplifiedInfoActivity";
    private TextView bannerTitle;
    private RelativeLayout noInfoLayout;
    /**
     * Banner row: showReminder sets its visibility and click listener, and bannerTitle holds its
     * text.
     */
    private LinearLayout remindContainer;

    /**
     * Maps the type to the banner: 0 hides it, and 1, 2 and 3 show it, each with its own string.
     * Any other value leaves visibility and text unchanged, but since it is nonzero it still gets
     * the click listener. Both views are used without a null check, so this must run only after
     * onCreate has found them.
     */
    private void showReminder(int sosReminderType) {
        switch (sosReminderType) {
            case 0:
                this.remindContainer.setVisibility(View.GONE);
                break;
            case 1:
                this.remindContainer.setVisibility(View.VISIBLE);
                this.bannerTitle.setText(getString(R.string.share_location_background_tips));
                break;
            case 2:
                this.remindContainer.setVisibility(View.VISIBLE);
                this.bannerTitle.setText(getString(R.string.notify_contact_fail_no_sim));
                break;
            case 3:
                this.remindContainer.setVisibility(View.VISIBLE);
                this.bannerTitle.setText(getString(R.string.notify_contact_fail_no_service));
                break;
        }
        if (sosReminderType != 0) {
            // Each nonzero call installs a new listener, which replaces the previous one.
            this.remindContainer.setOnClickListener(new ReminderClickListener(this));
        }
    }

    private void applyCutoutPadding() {
        EmergencyCallManager.applyCutoutPadding(this.noInfoLayout, 0);
    }

    /**
     * ORs into the current flags so bits set elsewhere survive.
     */
    private void hideSystemBars() {
        Window window = getWindow();
        if (window != null) {
            int flags = window.getDecorView().getSystemUiVisibility();
            // SYSTEM_UI_FLAG_IMMERSIVE is the non-sticky mode, in which the user can bring the
            // bars back and clear these hide flags, so they have to be set again, as onResume and
            // onWindowFocusChanged do.
            window.getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Left empty: the service connection changes nothing on this screen.
     */
    @Override
    public final void onSosServiceConnected() {
    }

    @Override
    public final void onRemindStateChanged(int sosReminderType) {
        // Reached through ReminderManager after onCreate registers this activity; each new type
        // redraws the banner.
        showReminder(sosReminderType);
    }

    @Override
    public final void showPrivacyStatementUpdate() {
    }

    @Override
    public final void onSosExitRequested() {
        finish();
    }

    @Override
    public final void onExitSosBackground() {
        Log.d(TAG, "exitSosBackground");
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyCutoutPadding();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // The window flags are applied before super.onCreate and setContentView, so they are
        // already in place when the content view is created.
        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        winParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        winParams.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        winParams.flags |= WindowManager.LayoutParams.FLAG_DITHER;
        new WindowManagerEx.LayoutParamsEx(winParams).addHwFlags(512);
        getWindow().setAttributes(winParams);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_simplified_activity_layout);
        new CutoutHelper(R.id.apply_cutout, 0, this);
        ListView listView = (ListView) findViewById(android.R.id.list);
        // The divider is set only if the layout has the standard list view.
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
            listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.preference_divider_height));
        }
        this.noInfoLayout = (RelativeLayout) findViewById(R.id.rv_no_emergencyinfo);
        // noInfoLayout is looked up first because applyCutoutPadding pads it.
        applyCutoutPadding();
        this.remindContainer = (LinearLayout) findViewById(R.id.remind_container);
        this.bannerTitle = (TextView) findViewById(R.id.banner_title);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra defaults to 0, which hides the banner; a null intent leaves the
            // banner as laid out.
            int sosReminderType = intent.getIntExtra("sos_reminder_visible", 0);
            Log.d(TAG, "onCreate sosReminderVisible is " + sosReminderType);
            showReminder(sosReminderType);
        }
        // ORs into the existing flags, as hideSystemBars does, rather than replacing them.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        getWindow().getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 4194304
                | ViewEx.getStatusBarFlag(3));
        MetricsLoggerEx.visible(this, MetricsEventEx.getActionViewEmergencyInfo());
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // From here on ReminderManager may call the callback methods, and two of them finish this
        // activity.
        ReminderManager.getInstance().registerCallback(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home and back are swallowed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is reported as handled and does not finish the screen.
        if (item == null) {
            return true;
        }
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        Log.d(TAG, "onResume().");
        // Checked on every resume so that info added while away is reflected; nothing happens if
        // the layout has no such view.
        if (this.noInfoLayout != null) {
            if (EmergencyUtils.hasEmergencyInfo(this)) {
                this.noInfoLayout.setVisibility(View.GONE);
            } else {
                this.noInfoLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The bars are hidden again only when shouldHideSystemBars agrees, and this happens before
        // the base class handles the focus change.
        if (EmergencyUtils.shouldHideSystemBars(this)) {
            hideSystemBars();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
