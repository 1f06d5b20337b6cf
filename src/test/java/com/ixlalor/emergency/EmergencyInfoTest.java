/*
 * Drives the emergency info screen under Robolectric. Each test stores preferences and contacts,
 * starts the activity and waits for the avatar, which a worker thread sets. It then reads the list
 * by binding each row through the adapter and flattening its text views. The tests cover the full
 * info and contact list with a call, a missing name with a profile photo, editing and reloading,
 * the contacts permission, a reload with no valid contacts, and a failing provider call. Row
 * positions move with what is shown: Blood type is row 3 with the section title present and row 2
 * when the provider call fails.
 */
package com.ixlalor.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.emergency.CircleFramedDrawable;
import com.android.emergency.R;
import com.android.emergency.TestContacts;
import com.android.emergency.edit.EditInfoActivity;
import com.android.emergency.provider.EmergencyProvider;
import com.ixlalor.defaultphoto.LetterTileDrawable;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class EmergencyInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test. Contacts permission is granted by default; the permission test
        // denies it again before starting the screen.
        TestContacts.register();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Starts the screen and waits for the avatar, which a worker thread loads. */
    private static OnePlusEmergencyActivity start() throws Exception {
        // setup() takes the activity through create, start and resume, so the list and toolbar
        // exist before the avatar wait.
        OnePlusEmergencyActivity activity =
                Robolectric.buildActivity(OnePlusEmergencyActivity.class).setup().get();
        image(activity);
        return activity;
    }

    /** The avatar, once a worker thread has loaded it (or two seconds have passed). */
    private static ImageView image(Activity activity) throws Exception {
        ImageView image = activity.findViewById(R.id.emergencyImage);
        // Up to 100 passes of 20 ms each, about two seconds in all. Each pass idles the main
        // looper so that work posted from the worker thread runs. The loop stops as soon as a
        // drawable is set. It returns even if none was set, which the permission test relies on.
        for (int i = 0; i < 100 && image != null && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return image;
    }

    private static String texts(View view) {
        // Walks the tree depth first, appending each TextView's text and a '|'. For example, a row
        // showing "Blood type" and "A+" gives "Blood type|A+|".
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The list's rows (the header first), each bound through the list's adapter. */
    private static View row(OnePlusEmergencyActivity activity, int position) {
        ListView list = activity.findViewById(R.id.baseInfoList);
        // A null convertView binds a fresh row for the position, independent of which rows the
        // ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsInfoAndContactsAndCallsAContact() throws Exception {
        // commit() writes at once, so the screen sees these values when it starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("name", "Mary Major").putString("address", "1 Main St")
                .putString("blood_type", "A+").putString("allergies", "Nuts")
                .putString("medications", "None").putString("medical_conditions", "Asthma")
                .putString("organ_donor", "Yes").commit();
        Uri john = TestContacts.add("John Smith", "5551234");
        // Stores three URIs, the middle one never added as a contact. The expected text lists only
        // John and Jane, so that entry is not shown.
        TestContacts.store(context, john, Uri.parse("content://com.android.contacts/data/99"),
                TestContacts.add("Jane Doe", "5555678"));

        OnePlusEmergencyActivity activity = start();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.baseInfoList)).getAdapter();
        // 11 rows: header, "Medical information", six info rows, "Emergency contacts", John
        // (position 9) and Jane (10).
        assertEquals(11, adapter.getCount());
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            all.append(texts(row(activity, i)));
        }
        assertEquals("Mary Major|Medical information|Address|1 Main St|Blood type|A+|Allergies|"
                + "Nuts|Medications|None|Medical conditions|Asthma|Organ donor|Yes|"
                + "Emergency contacts|John Smith|5551234|Jane Doe|5555678|", all.toString());
        // No profile photo is set in this test, so the avatar is a letter tile.
        assertTrue(((ImageView) activity.findViewById(R.id.emergencyImage)).getDrawable()
                instanceof LetterTileDrawable);
        View johnRow = row(activity, 9);
        assertTrue(((ImageView) johnRow.findViewById(R.id.imageView)).getDrawable()
                instanceof LetterTileDrawable);

        // Clicking John's row starts an ACTION_CALL intent to his number.
        johnRow.performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5551234"), call.getData());
    }

    @Test
    public void withoutNameOrInfoShowsThePhotoAndUnknownTexts() throws Exception {
        // An 8x8 bitmap is encoded as PNG so it can be stored as the owner's profile photo.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        TestContacts.setProfile("Owner", png.toByteArray());

        OnePlusEmergencyActivity activity = start();
        ImageView image = activity.findViewById(R.id.emergencyImage);
        // The profile photo is shown framed in a circle rather than as a letter tile.
        assertTrue(image.getDrawable() instanceof CircleFramedDrawable);
        assertEquals("Name not set|", texts(row(activity, 0)));
        assertEquals("Blood type|Unknown|", texts(row(activity, 3)));
        // Eight rows with no name and no contacts stored: the same rows as the first test, without
        // the contacts section.
        assertEquals(8, ((ListView) activity.findViewById(R.id.baseInfoList)).getCount());

        // Reporting the permission under request code 1001 as denied hides the avatar.
        activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, image.getVisibility());
    }

    @Test
    public void editItemOpensTheEditorAndBackReloads() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("name", "Mary").commit();
        TestContacts.store(context, TestContacts.add("John Smith", "5551234"));
        OnePlusEmergencyActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.emergencyToolbar);
        // The edit item shows while the keyguard is not locked; the test locks it at the end.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_edit).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditInfoActivity.class.getName(), context.getPackageManager()
                .resolveActivity(edit.intent, 0).activityInfo.name);
        // The editor is started from a copy of the intent the menu item sent.
        EditInfoActivity editor = Robolectric.buildActivity(EditInfoActivity.class,
                new Intent(edit.intent)).setup().get();
        PreferenceFragmentCompat rows = (PreferenceFragmentCompat)
                editor.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(7, rows.getPreferenceScreen().getPreferenceCount());
        EditTextPreference name = rows.findPreference("name");
        // setText stores the value and updates the summary. The blood type is changed the same way
        // without checking its summary.
        name.setText("Mary Major");
        ((EditTextPreference) rows.findPreference("blood_type")).setText("0-");
        assertEquals("Mary Major", name.getSummary());
        // The stored contact list is removed before returning. The reload must then show eight
        // rows, the count with no contacts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("emergency_contacts").commit();
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // The result is RESULT_CANCELED, yet the screen reloads the edited name and blood type.
        // Idling the looper runs any work posted for the reload.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, ((ListView) activity.findViewById(R.id.baseInfoList)).getCount());
        assertEquals("Mary Major", ((TextView) activity.findViewById(R.id.emergencyName)).getText());
        assertEquals("Blood type|0-|", texts(row(activity, 3)));

        // Locking the keyguard hides the edit item once the options menu is rebuilt.
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toolbar.getMenu().findItem(R.id.menu_edit).isVisible());
    }

    @Test
    public void theOwnersProfileIsReadOnlyWithTheContactsPermission() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("name", "Mary").commit();
        // With the permission denied, start() waits the full two seconds and the avatar stays
        // empty.
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.READ_CONTACTS);
        OnePlusEmergencyActivity activity = start();
        assertNull(((ImageView) activity.findViewById(R.id.emergencyImage)).getDrawable());

        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS);
        // Granting the permission and reporting it under 1001 loads the avatar; with no profile
        // photo, it is a letter tile.
        activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(image(activity).getDrawable() instanceof LetterTileDrawable);
    }

    @Test
    public void reloadWithNoValidContactsTellsTheList() throws Exception {
        TestContacts.store(context, TestContacts.add("John Smith", "5551234"));
        OnePlusEmergencyActivity activity = start();
        // Replaces the stored list with a single URI that is not a contact, then triggers a reload
        // through result code 20001.
        TestContacts.store(context, Uri.parse("content://com.android.contacts/data/99"));
        activity.onActivityResult(20001, Activity.RESULT_OK, null);
        ListView list = activity.findViewById(R.id.baseInfoList);
        // The ListView's count equals the adapter's only if the list was told the data changed.
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    @Test
    public void aFailedDataCallStillShowsTheScreen() throws Exception {
        // Every call to this provider throws, which stands for a failed data call.
        ShadowContentResolver.registerProviderInternal("com.ixlalor.emergency",
                new EmergencyProvider() {
                    @Override
                    public Bundle call(String method, String arg, Bundle extras) {
                        throw new IllegalStateException("provider down");
                    }
                });
        OnePlusEmergencyActivity activity = start();
        // With the call failing, Blood type falls to row 2 and the list has seven rows, yet the
        // screen still starts and shows "Unknown".
        assertEquals("Blood type|Unknown|", texts(row(activity, 2)));
        assertEquals(7, ((ListView) activity.findViewById(R.id.baseInfoList)).getCount());
    }
}
