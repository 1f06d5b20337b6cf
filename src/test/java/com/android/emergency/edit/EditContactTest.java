/*
 * Tests the emergency contact editing screen against contacts inserted through TestContacts. Each
 * test stores a "|"-joined URI string, builds the activity and drains the main looper before
 * looking at the list. list() forces a layout so the RecyclerView has child views, and rows()
 * reads their titles. Picking, removing and dragging are driven by calling the activity's result
 * entry point and the touch callback directly. Each action is then checked against both the shown
 * rows and the stored string.
 */
package com.android.emergency.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.emergency.R;
import com.android.emergency.TestContacts;
import com.android.emergency.settings.SosEmergencyContactSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EditContactTest {
    /**
     * Application context shared with TestContacts, so the preferences it writes are the ones the
     * activity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Uri john;
    private Uri jane;

    @Before
    public void setUp() {
        // The provider has to be registered before add(), because add() inserts through the
        // content resolver at the contacts authority.
        TestContacts.register();
        // These are phone data URIs, the same form the picker returns and the stored string holds.
        john = TestContacts.add("John Smith", "5551234");
        jane = TestContacts.add("Jane Doe", "5555678");
    }

    private EditContactActivity start(Uri... stored) {
        // The string is stored before the activity is built, so it is already there when the
        // activity first reads its contacts.
        TestContacts.store(context, stored);
        EditContactActivity activity =
                Robolectric.buildActivity(EditContactActivity.class).setup().get();
        // Runs the tasks the activity posted to the main looper during setup, so the list is final
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Without a measure and layout pass a RecyclerView has no child views and getChildAt
        // returns null; the fixed 720 by 1280 size leaves room for every row.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private static String rows(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Contact rows carry a double_title view; any other row, such as the trailing add row,
            // is cast to a bare TextView. With two contacts the result reads "John Smith;Jane
            // Doe;<add label>;".
            TextView title = list.getChildAt(i).findViewById(R.id.double_title);
            out.append(title != null ? title.getText()
                    : ((TextView) list.getChildAt(i)).getText()).append(';');
        }
        return out.toString();
    }

    private static void pick(EditContactActivity activity, Uri uri) {
        // Delivers a picker result under request code 1001 with the chosen URI as its data, then
        // drains the looper so the resulting work runs.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsUpToThreeIgnoringDuplicatesAndOffersSms() {
        EditContactActivity activity = start(john, jane);
        RecyclerView list = list(activity);
        assertEquals("John Smith;Jane Doe;" + context.getString(R.string.add_emergency_contact)
                + ";", rows(list));

        // Contacts and call permissions are granted before the add row at index 2 is clicked, and
        // the click is expected to start an ACTION_PICK activity for result.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        list.getChildAt(2).performClick();
        assertEquals(Intent.ACTION_PICK,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        Uri third = TestContacts.add("Max Mustermann", "5559999");
        pick(activity, third);
        // The picked contact is appended after the existing two, keeping their order.
        assertEquals(john + "|" + jane + "|" + third, TestContacts.stored(context));
        AlertDialog notify = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(notify.isShowing());
        notify.dismiss();
        activity.onResume();
        // Three items rather than four: once three contacts are stored, the add row is no longer
        // in the adapter.
        assertEquals(3, list.getAdapter().getItemCount());

        // Picking an already stored contact leaves the string unchanged and shows no new notice.
        pick(activity, jane);
        assertEquals(john + "|" + jane + "|" + third, TestContacts.stored(context));
        assertFalse(notify.isShowing());
    }

    @Test
    public void removeAsksThenStoresAndLastContactClosesScreen() {
        EditContactActivity activity = start(john, jane);
        // Clicking the first row's remove button opens a confirmation that names that contact.
        list(activity).getChildAt(0).findViewById(R.id.remove_contact).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(String.format(context.getString(R.string.remove_contact), "John Smith"),
                shadowOf(dialog).getMessage().toString());
        // Confirming removes John, so the stored string becomes Jane's URI alone; one contact is
        // left, so the screen stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(jane.toString(), TestContacts.stored(context));
        assertFalse(activity.isFinishing());

        // With automatic SOS SMS on, removing the last contact uses a different prompt; the
        // message is read from the dialog captured above, so the same instance is reused.
        SosEmergencyContactSettings.setAutoSendSosSmsEnabled(context, true);
        list(activity).getChildAt(0).findViewById(R.id.remove_contact).performClick();
        assertEquals(String.format(
                context.getString(R.string.remove_last_contact_prompt_content), "Jane Doe"),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the last contact is removed the string is empty and the activity finishes.
        assertEquals("", TestContacts.stored(context));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactsStoredAsAStringSetAreKept() {
        // Writes the key as a string set instead of a string; the screen must still show John from
        // it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(
                "emergency_contacts", Collections.singleton(john.toString())).commit();
        EditContactActivity activity =
                Robolectric.buildActivity(EditContactActivity.class).setup().get();
        assertEquals("John Smith;" + context.getString(R.string.add_emergency_contact) + ";",
                rows(list(activity)));
    }

    @Test
    public void draggingReordersAndStores() {
        Uri third = TestContacts.add("Max Mustermann", "5559999");
        EditContactActivity activity = start(john, jane, third);
        RecyclerView list = list(activity);
        // The callback is driven directly: the item at position 2 is dragged up one place at a
        // time to position 0.
        ContactTouchCallback callback = new ContactTouchCallback(activity);
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(2);
        callback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(1));
        callback.onMove(list, list.findViewHolderForAdapterPosition(1),
                list.findViewHolderForAdapterPosition(0));
        // The new order is only checked after the drag ends and clearView runs: third, john, jane.
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        callback.clearView(list, dragged);
        assertEquals(third + "|" + john + "|" + jane, TestContacts.stored(context));
        // Advances the main looper clock by 200 ms; after that the activity's mDragEnabled flag
        // must be true.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(activity.mDragEnabled);
    }
}
