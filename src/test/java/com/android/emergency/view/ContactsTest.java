/*
 * Tests the emergency contacts list: how stored contact URIs are serialized, the list screen with
 * its empty state, footer and menu, the permission step before the phone contact picker opens, and
 * storing a picked contact followed by an offer to notify it by SMS. setUp adds two test contacts
 * before each test, and each test chooses which of them to store before it builds the screen with
 * a start type extra. start() idles the looper so rows and dialogs posted during setup exist
 * before any assertion.
 */
package com.android.emergency.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.emergency.EmergencyContactManager;
import com.android.emergency.R;
import com.android.emergency.TestContacts;
import com.android.emergency.edit.EditContactActivity;
import com.android.emergency.preferences.EmergencyContactsPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Contact URIs returned by TestContacts.add; they are only stored as emergency contacts when a
     * test calls TestContacts.store.
     */
    private Uri john;
    private Uri jane;

    @Before
    public void setUp() {
        TestContacts.register();
        john = TestContacts.add("John Smith", "5551234");
        jane = TestContacts.add("Jane Doe", "5555678");
    }

    /**
     * Start type 0 only shows the list; type 1 also opens the picker on the first resume, as
     * startTypeOneOpensPickerOnFirstResume shows.
     */
    private ViewContactActivity start(int startType) {
        Intent intent = new Intent().putExtra("view_contact_start_type", startType);
        ViewContactActivity activity =
                Robolectric.buildActivity(ViewContactActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Builds one "title:summary;" entry per visible row and skips rows that lack the title view,
     * such as the footer.
     */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.double_title);
            TextView summary = list.getChildAt(i).findViewById(R.id.double_summary);
            if (title != null) {
                out.append(title.getText()).append(':').append(summary.getText()).append(';');
            }
        }
        return out.toString();
    }

    @Test
    public void storedStringRoundTripDropsInvalidUris() {
        // A Data URI whose id no test contact was given, standing for a contact that no longer
        // exists.
        Uri gone = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "999");
        // serialize joins all URIs with "|" and keeps the invalid one; deserializeAndFilter drops
        // it, keeps the order of the rest, and returns an empty list for an empty string.
        String stored = EmergencyContactsPreference.serialize(Arrays.asList(jane, gone, john));
        assertEquals(jane + "|" + gone + "|" + john, stored);
        assertEquals(Arrays.asList(jane, john), EmergencyContactsPreference
                .deserializeAndFilter("emergency_contacts", context, stored));
        assertTrue(EmergencyContactsPreference
                .deserializeAndFilter("emergency_contacts", context, "").isEmpty());
        EmergencyContactManager.Contact contact = EmergencyContactManager.getContact(context, jane);
        assertEquals("Jane Doe", contact.getName());
        // The phonebook label is the name's first letter.
        assertEquals("J", contact.getPhonebookLabel());
        // An unknown URI still yields a Contact object, marked with isValid false rather than
        // returned as null.
        assertFalse(EmergencyContactManager.getContact(context, gone).isValid);
    }

    @Test
    public void listsStoredContactsWithFooterAndEditMenu() {
        TestContacts.store(context, john, jane);
        ViewContactActivity activity = start(0);
        ListView list = activity.findViewById(android.R.id.list);
        // Rows follow the stored order, not alphabetical order.
        assertEquals("John Smith:5551234;Jane Doe:5555678;", rows(list));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(1, list.getFooterViewsCount());
        // A configuration change must not bring back the empty view or the add button while
        // contacts are stored.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.add_contact).getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        assertEquals(EditContactActivity.class.getName(), shadowOf(activity)
                .getNextStartedActivity().getComponent().getClassName());
        // The home item sets RESULT_OK and finishes the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishBroadcastClosesScreen() {
        ViewContactActivity activity = start(0);
        // A local broadcast with this action finishes the screen.
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("com.android.emergency.action.sos.FinishActivity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyListAsksForPermissionsOnceThenOpensPicker() {
        ViewContactActivity activity = start(0);
        View add = activity.findViewById(R.id.add_contact);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, add.getVisibility());

        // Without READ_CONTACTS the first tap requests permissions, and READ_CONTACTS is among the
        // names asked for.
        add.performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertTrue(Arrays.asList(request.getStringArrayExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .contains(Manifest.permission.READ_CONTACTS));
        // A second tap without the permission starts nothing, so the request is made only once.
        add.performClick();
        assertNull(shadow.getNextStartedActivityForResult());

        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        // Once the permissions are granted, the tap opens ACTION_PICK on the phone numbers URI.
        add.performClick();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());
    }

    @Test
    public void startTypeOneOpensPickerOnFirstResume() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        ActivityController<ViewContactActivity> controller = Robolectric.buildActivity(
                ViewContactActivity.class, new Intent().putExtra("view_contact_start_type", 1));
        ViewContactActivity activity = controller.setup().get();
        assertEquals(Intent.ACTION_PICK,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A later pause and resume does not open the picker again.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickedContactIsStoredAndNotifiedBySms() {
        TestContacts.store(context, john);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.SEND_SMS);
        ViewContactActivity activity = start(0);
        ViewContactFragment fragment = (ViewContactFragment) activity.getFragmentManager()
                .findFragmentByTag("tag_viewcontact_fragment");
        // Request code 1001 is the one the fragment handles as the picker result.
        fragment.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(jane));
        // The picked contact is appended after the one already stored.
        assertEquals(john + "|" + jane, TestContacts.stored(context));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button of the offer sends a text to the picked contact's number.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        assertEquals("5555678", sms.getLastSentTextMessageParams().getDestinationAddress());

        // Picking a stored contact again neither duplicates it nor offers the SMS again.
        fragment.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(jane));
        // Picking an already stored contact leaves the stored string as it was, and the earlier
        // dialog is not shown again.
        assertEquals(john + "|" + jane, TestContacts.stored(context));
        assertFalse(dialog.isShowing());
    }
}
