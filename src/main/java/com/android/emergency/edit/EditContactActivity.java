/*
 * Lets the user add, remove and reorder emergency contact URIs that are stored as one string under
 * the "emergency_contacts" default shared preference. onCreate reads that value, filters it into
 * mContacts and wires a RecyclerView to EmergencyContactAdapter, ContactTouchCallback and
 * ListDividerDecoration. Those helpers call back through ContactListCallbacks and
 * ContactRemoveCallbacks for picking, removing, dragging and swiping rows. Adds, removals and
 * drops are saved with saveContacts and followed by an adapter notification, while moves during a
 * drag are saved only when the row is dropped. updateFooter keeps the add-contact footer's
 * visibility the same in the adapter, the touch callback and the divider decoration.
 */
package com.android.emergency.edit;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.emergency.CutoutHelper;
import com.android.emergency.EmergencyCallManager;
import com.android.emergency.EmergencyContact;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;
import com.android.emergency.preferences.EmergencyContactsPreference;
import com.android.emergency.settings.SosEmergencyContactSettings;
import com.huawei.internal.logging.MetricsEventEx;
import com.huawei.internal.logging.MetricsLoggerEx;

import huawei.widget.HwOverScrollLayout;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EditContactActivity extends Activity
        implements ContactListCallbacks, ContactRemoveCallbacks {

    private static final String TAG = "EditContactActivity";
    private EmergencyContactAdapter mAdapter;
    private List<Uri> mContacts;
    /**
     * Starts false, so the first updateFooter call inserts the footer whenever adding is allowed.
     */
    private boolean mFooterVisible;
    /**
     * URI of the contact just added, read by requestSmsPermission both from the add dialog's
     * positive button and after a SEND_SMS grant.
     */
    private Uri mPendingUri;
    /**
     * Contact shown in the remove dialog; removeContact reads it when the dialog's positive button
     * fires, so it must be set before the dialog is shown.
     */
    private EmergencyContact mPendingContact;
    /**
     * Both dialogs are built on first use, reused afterwards and dismissed in onDestroy.
     */
    private AlertDialog mAddDialog;
    private AlertDialog mRemoveDialog;
    /**
     * Limits the contacts and phone permission request to once per activity instance; later taps
     * on add with permissions still missing do nothing.
     */
    private boolean mPermissionAsked = false;
    @SuppressWarnings("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private HwOverScrollLayout mOverScrollLayout;
    private ItemTouchHelper mItemTouchHelper;
    private ContactTouchCallback mTouchCallback;
    private ListDividerDecoration mItemDecoration;
    /**
     * Cleared when a swipe starts and set again 200 ms after a drop by ContactDropHandler;
     * onDragStarted starts a drag only while it is true.
     */
    boolean mDragEnabled = true;

    /**
     * Delayed task posted after a drop; the weak reference keeps the pending post from holding the
     * activity, and a collected or destroyed activity is left alone.
     */
    private static class ContactDropHandler implements Runnable {
        private final WeakReference<EditContactActivity> mActivityRef;

        ContactDropHandler(EditContactActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        public void run() {
            EditContactActivity activity = mActivityRef.get();
            if (activity == null) {
                Log.e(TAG, "Activity already destroyed");
            } else if (!activity.isDestroyed()) {
                activity.mDragEnabled = true;
            }
        }
    }

    /**
     * Positive button of the remove dialog; uses the same weak-reference and destroyed checks
     * before calling removeContact.
     */
    private static class RemoveContactClickListener implements DialogInterface.OnClickListener {
        private final WeakReference<EditContactActivity> mActivityRef;

        RemoveContactClickListener(EditContactActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        public void onClick(DialogInterface dialog, int which) {
            EditContactActivity activity = mActivityRef.get();
            if (activity == null) {
                Log.e(TAG, "Activity already destroyed");
            } else if (!activity.isDestroyed()) {
                activity.removeContact();
            }
        }
    }

    /**
     * Positive button of the add-contact prompt; leads to the notify SMS through
     * requestSmsPermission.
     */
    private static class AddContactDialogListener implements DialogInterface.OnClickListener {
        private final WeakReference<EditContactActivity> mActivityRef;

        AddContactDialogListener(EditContactActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        public void onClick(DialogInterface dialog, int which) {
            EditContactActivity activity = mActivityRef.get();
            if (activity == null) {
                Log.e(TAG, "Activity already destroyed");
            } else if (!activity.isDestroyed()) {
                activity.requestSmsPermission();
            }
        }
    }

    private void showToast(int id) {
        Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Skips null or hidden dialogs, so onDestroy can call it whether or not a dialog was ever
     * built.
     */
    private static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes the whole list as one serialized string; apply commits asynchronously, and a value
     * stored as a string set is replaced by the string.
     */
    private void saveContacts() {
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putString(
                        "emergency_contacts",
                        EmergencyContactsPreference.serialize(mContacts))
                .apply();
    }

    // Shows the add-contact footer only while more contacts may be added.
    private void updateFooter() {
        int contacts = mContacts.size();
        // Hidden when adding is disabled or there are already 3 contacts; for example, removing
        // one of 3 contacts leaves 2, so the footer shows again.
        boolean footerHidden = EmergencyUtils.isAddContactDisabled(getApplicationContext()) || contacts >= 3;
        // Acts only when the stored state is wrong: mFooterVisible equal to footerHidden means
        // visible while it should be hidden, or the reverse.
        if (mFooterVisible == footerHidden) {
            mFooterVisible = !footerHidden;
            mTouchCallback.setFooterVisible(mFooterVisible);
            mAdapter.setFooterVisible(mFooterVisible);
            mItemDecoration.setFooterVisible(mFooterVisible);
            // The footer sits at adapter position equal to the contact count, right after the last
            // row; with 2 contacts it is inserted or removed at position 2.
            if (mFooterVisible) {
                mAdapter.notifyItemInserted(contacts);
            } else {
                mAdapter.notifyItemRemoved(contacts);
            }
        }
    }

    /**
     * With SEND_SMS granted, the notify SMS for mPendingUri goes out at once; otherwise permission
     * is requested with code 101, and onRequestPermissionsResult calls back here after a grant.
     */
    final void requestSmsPermission() {
        if (hasPermission("android.permission.SEND_SMS")) {
            EmergencyUtils.sendNotifySms(getApplicationContext(), mPendingUri);
            showToast(R.string.notify_contact_by_sms);
        } else if (checkSelfPermission("android.permission.SEND_SMS")
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[] {
                        "android.permission.SEND_SMS"
                    },
                    101);
        }
    }

    @Override
    public final void onSwipeStarted() {
        // Blocks new drags from this point until a later drop re-enables them; onSwipeEnded
        // restores only over-scroll.
        mDragEnabled = false;
        if (mOverScrollLayout != null) {
            mOverScrollLayout.setTopOverScrollEnabled(false);
            mOverScrollLayout.setBottomOverScrollEnabled(false);
        }
    }

    @Override
    public final void onSwipeEnded() {
        if (mOverScrollLayout != null) {
            mOverScrollLayout.setTopOverScrollEnabled(true);
            mOverScrollLayout.setBottomOverScrollEnabled(true);
        }
    }

    @Override
    public final void onItemMoved(int fromPosition, int toPosition) {
        // Only reorders the in-memory list as the row moves; the new order is saved in
        // onItemDropped.
        Collections.swap(mContacts, fromPosition, toPosition);
    }

    @Override
    public final void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        // Over-scroll is turned off during the drag and turned back on in onItemDropped.
        if (mOverScrollLayout != null) {
            mOverScrollLayout.setTopOverScrollEnabled(false);
            mOverScrollLayout.setBottomOverScrollEnabled(false);
        }
        if (mItemTouchHelper != null && mDragEnabled) {
            mItemTouchHelper.startDrag(viewHolder);
        }
    }

    @Override
    public final void onItemDropped(int fromPosition, int toPosition) {
        if (mOverScrollLayout != null) {
            mOverScrollLayout.setTopOverScrollEnabled(true);
            mOverScrollLayout.setBottomOverScrollEnabled(true);
        }
        if (mAdapter != null) {
            // Rebinds every row between the two positions; from 3 to 1 gives start 1 and count 3,
            // covering rows 1 to 3.
            int start = Math.min(fromPosition, toPosition);
            int delta = Math.abs(fromPosition - toPosition) + 1;
            mAdapter.notifyItemRangeChanged(start, delta);
            saveContacts();
            // Drag is re-enabled only after this 200 ms delay.
            mHandler.postDelayed(new ContactDropHandler(this), 200L);
        }
    }

    @Override
    public final void onAddContact() {
        // The picker opens only with both READ_CONTACTS and CALL_PHONE granted, and its result
        // comes back to onActivityResult with code 1001.
        if (hasPermission("android.permission.READ_CONTACTS")
                && hasPermission("android.permission.CALL_PHONE")) {
            Intent intent =
                    new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            try {
                startActivityForResult(intent, 1001);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "activity not found: Intent.ACTION_PICK");
            }
            // The event is reported even when no activity could handle the pick intent.
            EmergencyCallManager.initReporter(getApplicationContext());
            EmergencyCallManager.reportEvent(4110);
        } else if (!mPermissionAsked) {
            // Without both permissions, asks once for EmergencyUtils.CONTACT_PERMISSIONS with code
            // 0; a grant does not reopen the picker, so the user taps add again.
            int contactsPermission = checkSelfPermission("android.permission.READ_CONTACTS");
            int callPermission = checkSelfPermission("android.permission.CALL_PHONE");
            if (contactsPermission != PackageManager.PERMISSION_GRANTED
                    || callPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(EmergencyUtils.CONTACT_PERMISSIONS, 0);
            }
            mPermissionAsked = true;
        }
    }

    @Override
    public final void showRemoveDialog(EmergencyContact contact) {
        // Built once: the positive button label is the "remove" string tinted with the theme's
        // colorError across its full length.
        if (mRemoveDialog == null) {
            SpannableString title = new SpannableString(getString(R.string.remove));
            title.setSpan(
                    new ForegroundColorSpan(
                            EmergencyUtils.getAttrColor(
                                    getApplicationContext(), android.R.attr.colorError)),
                    0,
                    title.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.remove_contact_icon_text);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(title, new RemoveContactClickListener(this));
            mRemoveDialog = builder.create();
        }
        mPendingContact = contact;
        // The last-contact wording is used only when this is the last contact and automatic SOS
        // SMS is enabled; a null contact gives an empty name.
        boolean lastContact = EmergencyUtils.isLastEmergencyContact(getApplicationContext());
        String name = "";
        if (contact != null) {
            name = contact.getName();
        }
        if (lastContact && SosEmergencyContactSettings.isAutoSendSosSmsEnabled(
                                                                                getApplicationContext())) {
            mRemoveDialog.setMessage(
                    String.format(
                            Locale.ENGLISH,
                            getString(R.string.remove_last_contact_prompt_content),
                            name));
        } else {
            mRemoveDialog.setMessage(String.format(Locale.ENGLISH, getString(R.string.remove_contact), name));
        }
        mRemoveDialog.show();
    }

    final void removeContact() {
        // Needs the dialog built and a pending contact; the index is read before removal so the
        // adapter is told which row vanished.
        if (mRemoveDialog != null && mPendingContact != null) {
            Uri uri = mPendingContact.getUri();
            if (mContacts.contains(uri)) {
                int position = mContacts.indexOf(uri);
                if (mContacts.remove(uri)) {
                    MetricsLoggerEx.action(
                            getApplicationContext(),
                            MetricsEventEx.getActionDeleteEmergencyContact());
                    saveContacts();
                    // If EmergencyUtils reports no contacts remaining after the save, the activity
                    // finishes instead of updating the list.
                    if (!EmergencyUtils.hasEmergencyContacts(getApplicationContext())) {
                        finish();
                    } else {
                        mAdapter.notifyItemRemoved(position);
                    }
                    // After the row's removal, so a footer shown again goes after the rows left.
                    updateFooter();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result with data is handled; other request codes and cancelled
        // picks are ignored.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            // Duplicates are skipped; a new URI goes to the end, so its index is the last row. The
            // footer is refreshed by onResume, which runs after this result.
            if (!mContacts.contains(uri) && mContacts.add(uri)) {
                MetricsLoggerEx.action(getApplicationContext(), MetricsEventEx.getActionAddEmergencyContact());
                mAdapter.notifyItemInserted(mContacts.indexOf(uri));
                saveContacts();
                // Unless the prompt is disabled, asks whether to notify the new contact by SMS.
                if (!EmergencyUtils.isNotifyPromptDisabled(this)) {
                    if (mAddDialog == null) {
                        mAddDialog =
                                new AlertDialog.Builder(this, 33947691)
                                        .setTitle(R.string.notify_emergency_contact_title)
                                        .setMessage(R.string.notify_emergency_contact_summary)
                                        .setPositiveButton(
                                                R.string.notify_emergency_contact_now,
                                                new AddContactDialogListener(this))
                                        .setNegativeButton(R.string.popup_button_cancel, null)
                                        .create();
                    }
                    // Set before showing so AddContactDialogListener sends the SMS to this
                    // contact.
                    mPendingUri = uri;
                    mAddDialog.show();
                }
            }
            // Reported for every successful pick, including duplicates.
            EmergencyCallManager.reportEvent(4108);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this screen out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.edit_contact_activity_layout);
        new CutoutHelper(0, 0, this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.edit_emergency_contact_title);
        }
        // Empty when nothing is stored.
        String storeContacts = "";
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // getString throws ClassCastException when the key holds the contacts as a string set.
        // They are then joined for parsing, and the next save stores them as a string.
        try {
            storeContacts =
                    preferences.getString(
                            "emergency_contacts", "");
        } catch (ClassCastException e) {
            storeContacts = TextUtils.join("|", preferences.getStringSet(
                    "emergency_contacts",
                    Collections.emptySet()));
        }
        // The same list instance is handed to the adapter, so later changes made here are shown
        // through the notify calls.
        mContacts =
                EmergencyContactsPreference.deserializeAndFilter(
                        "emergency_contacts",
                        getApplicationContext(),
                        storeContacts);
        mOverScrollLayout = (HwOverScrollLayout) findViewById(R.id.hw_over_scroll_layout);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mItemDecoration = new ListDividerDecoration(this, true, R.dimen.edit_contact_divider_offset);
        recyclerView.addItemDecoration(mItemDecoration);
        // The same callback object is kept so updateFooter can tell it whether the footer row
        // exists.
        mTouchCallback = new ContactTouchCallback(this);
        mItemTouchHelper = new ItemTouchHelper(mTouchCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        mAdapter = new EmergencyContactAdapter(this, mContacts);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog(mRemoveDialog);
        dismissDialog(mAddDialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item != null) {
            // Up navigation just finishes this activity.
            if (item.getItemId() == android.R.id.home) {
                finish();
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult requestCode " + requestCode);
        // Only the SEND_SMS request is handled here; the contacts request with code 0 goes
        // straight to the superclass.
        if (requestCode == 101) {
            if (hasPermission("android.permission.SEND_SMS")) {
                Log.d(TAG,"onRequestPermissionsResult, send sms permission granted.");
                // Calls back into requestSmsPermission, which now finds the permission and sends
                // the SMS.
                requestSmsPermission();
            } else {
                Log.d(TAG,"onRequestPermissionsResult, send sms permission not granted.");
            }
            // Runs whether or not the permission was granted.
            EmergencyUtils.handleSmsPermissionResult(this);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first display and after returning from the picker, so the footer matches the
        // current contact count.
        updateFooter();
    }
}
