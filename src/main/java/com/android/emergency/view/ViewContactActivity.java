/*
 * Hosts ViewContactFragment to show the emergency contacts, optionally over the lock screen as an
 * intent extra selects. The edit menu item and FLAG_SECURE both follow
 * EmergencyUtils.isEditAllowed, set when the menu is built and again on every resume. A start type
 * of 1 from the intent opens the contact picker once on the first resume, and a local broadcast
 * receiver is registered for the whole activity lifetime.
 */
package com.android.emergency.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.emergency.CutoutHelper;
import com.android.emergency.R;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.edit.EditContactActivity;

public class ViewContactActivity extends Activity {

    private ViewContactFragment contactFragment = null;
    private int startType = 0;
    private BroadcastReceiver finishReceiver = new FinishReceiver(this);
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to 1, so an intent without the extra still shows over the lock screen; the
            // flag is added before super.onCreate.
            int showWhenLocked = intent.getIntExtra("key_show_when_locked", 1);
            Log.d("ViewContactActivity", "onCreate showWhenLocked is " + showWhenLocked);
            if (showWhenLocked == 1) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_contact_activity_layout);

        // Created only for the side effects of its constructor.
        new CutoutHelper(0, 0, this);
        FragmentManager fragmentManager = getFragmentManager();
        // Taken from the inflated layout by tag; it may be null, and onResume checks for that.
        contactFragment = (ViewContactFragment) fragmentManager.findFragmentByTag("tag_viewcontact_fragment");

        if (intent != null) {
            // Read once here; onResume acts on value 1 and then resets it.
            startType = intent.getIntExtra("view_contact_start_type", 0);
            Log.d("ViewContactActivity", "onCreate mStartType is " + startType);
        }

        ListView listView = findViewById(android.R.id.list);
        if (listView != null) {
            listView.setDivider(this.getResources().getDrawable(R.drawable.list_divider_contacts));
            listView.setDividerHeight(this.getResources().getDimensionPixelSize(
                    R.dimen.preference_divider_height));
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.emergency_contacts_title);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.emergency.action.sos.FinishActivity");
        // LocalBroadcastManager delivers only broadcasts sent inside this process; the receiver is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, intentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A null menu is not inflated and not stored, which leaves the menu field null; onResume
        // checks for null.
        if (null == menu) {
            return true;
        }

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.fdn_menu_list, menu);
        // Kept so onResume can change the edit item's visibility after the menu exists.
        this.menu = menu;
        if (EmergencyUtils.isEditAllowed(this)) {
            if (menu.findItem(R.id.menu_edit) != null) {
                menu.findItem(R.id.menu_edit).setVisible(true);
            }
        } else {
            if (menu.findItem(R.id.menu_edit) != null) {
                menu.findItem(R.id.menu_edit).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns RESULT_OK with no data before finishing.
                setResult(Activity.RESULT_OK, null);
                finish();
                break;
            case R.id.menu_edit:
                Intent editIntent = new Intent(this, EditContactActivity.class);
                // CLEAR_TOP reuses an EditContactActivity already in this task and finishes the
                // activities above it.
                editIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(editIntent);
                EmergencyUtils.onEditStarted(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (EmergencyUtils.isEditAllowed(this)) {
            if (menu != null && menu.findItem(R.id.menu_edit) != null) {
                menu.findItem(R.id.menu_edit).setVisible(true);
            }
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays while
            // editing is allowed, and is cleared otherwise.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            if (menu != null && menu.findItem(R.id.menu_edit) != null) {
                menu.findItem(R.id.menu_edit).setVisible(false);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        if (startType == 1 && contactFragment != null) {
            Log.d("ViewContactActivity", "created by sos settings");
            contactFragment.tryToStartContactPicker();
            // Reset so the picker opens on this resume only, not on every later one.
            startType = 0;
        }
    }
}
