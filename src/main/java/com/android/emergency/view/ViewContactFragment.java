/*
 * Shows the emergency contacts as a preference list with an empty-state view and an add button,
 * and adds contacts picked from the phone-number picker. The picker opens only with both
 * READ_CONTACTS and CALL_PHONE granted; otherwise those permissions are requested once per
 * instance. A picked contact that is new to the list may raise a dialog offering to notify it by
 * SMS, which needs SEND_SMS; that request uses code 101, and its result retries the SMS. onResume
 * refreshes the contacts, then syncs the footer, the empty state and whether the list preference
 * is on the screen.
 */
package com.android.emergency.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.emergency.R;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.EmergencyCallManager;
import com.android.emergency.preferences.EmergencyContactsPreference;
import com.huawei.android.preference.PreferenceFragmentEx;

public class ViewContactFragment extends PreferenceFragment {
    /**
     * Request code matched in onActivityResult to recognise picker results.
     */
    private static final int REQUEST_NUM = 1001;
    private static final String TAG = "ViewContactFragment";
    private EmergencyContactsPreference contactsPreference;
    private Button addContactButton;
    private LinearLayout emptyView;
    private View footerView;
    private AlertDialog contactConfirmDialog;
    private boolean contactPermissionRequested = false;
    /**
     * Set just before the notify dialog is shown; notifyContactBySms sends its SMS for this URI.
     */
    private Uri mPendingContactUri;

    private boolean hasPermission(String permission) {
        return getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void updateEmptyView() {
        // The empty view and the add button are shown or hidden together, visible only when there
        // are no contacts.
        int visibility = contactsPreference.isEmpty() ? View.VISIBLE : View.GONE;
        EmergencyCallManager.setVisibility(emptyView, visibility);
        EmergencyCallManager.setVisibility(addContactButton, visibility);
    }

    final void notifyContactBySms() {
        // Sends at once when SEND_SMS is granted; otherwise asks for it with code 101, whose
        // result calls this method again.
        if (hasPermission(Manifest.permission.SEND_SMS) && getActivity() != null) {
            Context context = getActivity().getApplicationContext();
            EmergencyUtils.sendNotifySms(context, mPendingContactUri);
            Toast.makeText(context, getResources().getString(
                    R.string.notify_contact_by_sms), Toast.LENGTH_SHORT).show();
        } else if (getActivity().checkSelfPermission(Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[] {Manifest.permission.SEND_SMS}, 101);
        }
    }

    public final void tryToStartContactPicker() {
        Log.d(TAG, "entry tryToStartContactPicker");
        // The picker is limited to phone-number rows and opens only when both permissions are
        // granted; event 4110 is reported even if no activity handles the intent.
        if (hasPermission(Manifest.permission.READ_CONTACTS)
                && hasPermission(Manifest.permission.CALL_PHONE)) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            try {
                startActivityForResult(intent, REQUEST_NUM);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "activity not found: Intent.ACTION_PICK");
            }
            EmergencyCallManager.initReporter(getActivity().getApplicationContext());
            EmergencyCallManager.reportEvent(4110);
        } else if (!contactPermissionRequested) {
            int readStatus = getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS);
            int callStatus = getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE);
            if (readStatus != PackageManager.PERMISSION_GRANTED
                    || callStatus != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(EmergencyUtils.CONTACT_PERMISSIONS, 0);
            }
            contactPermissionRequested = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EmergencyUtils.adjustListView(getActivity().getResources(), PreferenceFragmentEx.getListView(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the picker with data is handled.
        if (requestCode == REQUEST_NUM && resultCode == Activity.RESULT_OK && data != null) {
            Uri contactUri = data.getData();

            // Checked before addContact below, so the dialog appears only for a contact not
            // already in the list and only when the notify prompt is not disabled.
            if (!contactsPreference.getContactUris().contains(contactUri)
                    && !EmergencyUtils.isNotifyPromptDisabled(getActivity())) {
                // Built once and reused for later picks.
                if (contactConfirmDialog == null) {
                    contactConfirmDialog = new AlertDialog.Builder(getContext(),
                            33947691)
                            .setTitle(R.string.notify_emergency_contact_title)
                            .setMessage(R.string.notify_emergency_contact_summary)
                            .setPositiveButton(R.string.notify_emergency_contact_now,
                            new ContactConfirmListener(this))
                            .setNegativeButton(R.string.popup_button_cancel,
                            new ContactCancelListener(this))
                            .create();
                }

                mPendingContactUri = contactUri;
                contactConfirmDialog.show();
            }

            // The contact is added whether or not the dialog was shown.
            if (contactsPreference != null) {
                contactsPreference.addContact(contactUri);
                EmergencyCallManager.reportEvent(4108);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateEmptyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.view_emergency_contact);
        // The preference with key "emergency_contacts" is taken from the XML just loaded; the
        // footer is inflated once and reused by onResume.
        contactsPreference = (EmergencyContactsPreference) findPreference(
                "emergency_contacts");
        footerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.preference_simple_text, null);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater == null) {
            return null;
        } else {
            // The superclass view is not used; the empty-state layout is returned instead.
            super.onCreateView(inflater, container, savedInstanceState);
        }

        View view = inflater.inflate(R.layout.emergency_contact_empty, container, false);
        emptyView = view.findViewById(R.id.empty);
        addContactButton = view.findViewById(R.id.add_contact);
        updateEmptyView();
        addContactButton.setOnClickListener(new AddContactClickListener(this));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contactConfirmDialog != null && contactConfirmDialog.isShowing()) {
            contactConfirmDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult requestCode " + requestCode);
        // Only the SEND_SMS request is handled here, and the permission is checked again rather
        // than read from grantResults.
        if (requestCode == 101) {
            if (hasPermission(Manifest.permission.SEND_SMS)) {
                Log.d(TAG, "onRequestPermissionsResult, send sms permission granted.");
                notifyContactBySms();
            } else {
                Log.d(TAG, "onRequestPermissionsResult, send sms permission not granted.");
            }
            EmergencyUtils.handleSmsPermissionResult(getActivity());
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed first so the isEmpty checks below see the current contacts.
        contactsPreference.refreshContacts();
        if (getPreferenceScreen() != null && footerView != null) {
            // No footer while editing is locked, read-only mode is on, or the list is empty; it is
            // added only when the list has no footer, which avoids duplicates across resumes.
            if (EmergencyUtils.isEditLocked(getActivity())
                    || (EmergencyUtils.isReadOnlyMode(getActivity()))
                    || contactsPreference.isEmpty()) {
                PreferenceFragmentEx.getListView(this).removeFooterView(footerView);
            } else if (PreferenceFragmentEx.getListView(this).getFooterViewsCount() == 0) {
                PreferenceFragmentEx.getListView(this).addFooterView(footerView);
                TextView title = footerView.findViewById(R.id.tips_text);
                title.setText(getActivity().getString(R.string.add_emergency_contact));
                footerView.findViewById(R.id.tips_text).setOnClickListener(new RemindClickListener(this));
            }
        }
        // With no contacts the preference is taken off the screen and the empty view shown;
        // otherwise it is put back and the empty view hidden.
        if (contactsPreference.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            addContactButton.setVisibility(View.VISIBLE);
            getPreferenceScreen().removePreference(contactsPreference);
            return;
        }
        emptyView.setVisibility(View.GONE);
        addContactButton.setVisibility(View.GONE);
        getPreferenceScreen().addPreference(contactsPreference);
    }
}
