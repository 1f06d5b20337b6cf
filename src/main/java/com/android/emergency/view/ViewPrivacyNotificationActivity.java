/*
 * Shows the privacy statement screen, which can appear over the keyguard. Cutout padding for the
 * content is applied in onCreate and again on every configuration change. A fixed update date is
 * formatted once in onCreate, while the first statement paragraph is rebuilt on each resume from
 * EmergencyUtils.privacyStatementCount.
 */
package com.android.emergency.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.emergency.CutoutHelper;
import com.android.emergency.EmergencyCallManager;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;

import java.text.DateFormat;
import java.util.Date;

public class ViewPrivacyNotificationActivity extends Activity {
    /**
     * Receives the cutout padding; it is found in onCreate before the first applyCutoutPadding
     * call.
     */
    private View contentContainer;

    private void applyCutoutPadding() {
        EmergencyCallManager.applyCutoutPadding(this.contentContainer, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-pads after rotation or another configuration change, since the cutout may then sit on
        // a different edge.
        applyCutoutPadding();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets the activity appear over the keyguard. It is added before super.onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_privacy_activity_layout);
        new CutoutHelper(R.id.apply_cutout, 0, this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // An empty title leaves only the up arrow in the action bar.
            actionBar.setTitle("");
        }
        this.contentContainer = findViewById(R.id.content_container);
        applyCutoutPadding();
        TextView textView = (TextView) findViewById(R.id.update_date_text);
        if (textView != null) {
            // The deprecated Date constructor counts years from 1900 and months from 0. The LONG
            // style is formatted for the default locale.
            textView.setText(getResources().getString(R.string.emergency_update_time, DateFormat.getDateInstance(DateFormat.LONG).format(new Date(119, 8, 20))));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is reported as handled and does not finish the screen.
        if (item == null) {
            return true;
        }
        int itemId = item.getItemId();
        if (android.R.id.home == itemId) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The paragraph is rebuilt on every resume so a changed privacyStatementCount shows up.
        // The view lookup has no null check, so the layout must contain notification_content1.
        super.onResume();
        ((TextView) findViewById(R.id.notification_content1)).setText(getResources().getString(R.string.sos_privacy_statement_content1, EmergencyUtils.privacyStatementCount, 30));
    }
}
