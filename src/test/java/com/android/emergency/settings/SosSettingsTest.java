/*
 * Exercises the SOS settings screen: the fragment's switch preferences for auto-sending an SMS and
 * for auto-dialing, the tutorial animation, the recording preview, and the provider that reports
 * whether the screen may be shown. start() builds the activity, fetches the fragment from its
 * container and idles the looper; click() taps a preference through the ListView as a user would,
 * so the fragment's own click handling runs. Permission requests and the contacts screen appear as
 * activities started for result, and the tests answer them with receiveResult to drive each
 * branch. Switch values are read back from System settings, where -1 means the key was never
 * written.
 */
package com.android.emergency.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;
import com.android.emergency.TestContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // every row on screen, bound
public class SosSettingsTest {
    /**
     * Used both as the preference key in the fragment and as the System settings name that stores
     * the switch, with 1 meaning on and 0 off.
     */
    private static final String SMS = "auto_send_sos_sms_switch";
    private static final String DIAL = "auto_dial_sos_number_switch";
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private SosEmergencySettingsFragment fragment;

    @Before
    public void setUp() {
        // Runs before each test, ahead of any storeContact() or start() call.
        TestContacts.register();
    }

    private void start() {
        activity = Robolectric.buildActivity(SosEmergencyContactSettings.class).setup().get();
        fragment = (SosEmergencySettingsFragment) activity.getFragmentManager()
                .findFragmentById(R.id.sos_settings_fragment);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores one contact as the emergency contact list; the SMS and dial paths turn the switch on
     * only when such a list exists, as the tests below show.
     */
    private void storeContact() {
        TestContacts.store(app, TestContacts.add("John Smith", "5551234"));
    }

    /** A tap on the row, through the preference list. */
    private void click(String key) {
        ListView list = activity.findViewById(android.R.id.list);
        // The adapter item is compared by identity with the fragment's preference, so only the row
        // bound to this key is clicked. getChildAt(i) lines up with position i only while every
        // row is on screen, which the Config qualifier on the class provides; children are indexed
        // from the first visible row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Runs what the click posted, such as dialogs or started activities, before the caller
        // checks them.
        idle();
    }

    private boolean checked(String key) {
        return ((SwitchPreference) fragment.findPreference(key)).isChecked();
    }

    /**
     * The -1 default separates "never written" from an explicit 0 for off.
     */
    private int stored(String key) {
        return Settings.System.getInt(app.getContentResolver(), key, -1);
    }

    /**
     * Returns null when nothing was started for result since the last read, which the tests use to
     * prove no new request went out.
     */
    private IntentForResult nextForResult() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void showsSwitchesAnimationAndPreview() {
        start();
        assertEquals(app.getString(R.string.sos_emergency), activity.getActionBar().getTitle());
        // The summary is formatted with 30 as its argument, so a change in the value the fragment
        // passes breaks this check.
        assertEquals(app.getString(R.string.auto_send_sos_message_with_location, 30),
                fragment.findPreference(SMS).getSummary().toString());
        assertNotNull(fragment.findPreference(DIAL));
        assertNotNull(fragment.findPreference("sos_preview_record"));
        AnimationDrawable animation = (AnimationDrawable)
                ((ImageView) activity.findViewById(R.id.tutorial_anim)).getDrawable();
        // Two frames, three times over, the first held longest.
        assertEquals(2 * EmergencyUtils.ANIM_LOOP_COUNT, animation.getNumberOfFrames());
        // The first frame lasts 1000 ms.
        assertEquals(1000, animation.getDuration(0));
        assertTrue(animation.isRunning());
        assertFalse(checked(SMS));
        // The contact entry starts the contacts screen as a plain start, not for result.
        click("sos_entry_emergency_contact");
        assertEquals("com.android.emergency.view.ViewContactActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoSendWithContactsTurnsOnAndOff() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        storeContact();
        start();
        // With both permissions granted and a contact stored, one tap turns the switch on, writes
        // 1 and records the privacy statement as agreed.
        click(SMS);
        assertTrue(checked(SMS));
        assertEquals(1, stored(SMS));
        assertTrue(SosEmergencyContactSettings.isSosPrivacyStatementAgreed(app));
        // Turning the switch off writes 0 rather than removing the key.
        click(SMS);
        assertFalse(checked(SMS));
        assertEquals(0, stored(SMS));
    }

    @Test
    public void autoSendWithoutContactsOpensContactsAndDecidesOnReturn() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // With no contact stored, the tap opens the contacts screen for result with start type 1
        // instead of turning on.
        click(SMS);
        IntentForResult request = nextForResult();
        assertEquals("com.android.emergency.view.ViewContactActivity",
                request.intent.getComponent().getClassName());
        assertEquals(1, request.intent.getIntExtra("view_contact_start_type", 0));
        // Back with none stored: the "unable" dialog; its Add opens the contacts again.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unable_send_help_info),
                shadowOf(dialog).getTitle().toString());
        // The dialog's positive button sends a new request to the contacts screen, again with
        // start type 1.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        request = nextForResult();
        assertEquals(1, request.intent.getIntExtra("view_contact_start_type", 0));
        // Back again with a contact: the switch turns on.
        storeContact();
        // RESULT_OK, with a contact now stored, turns the switch on and writes 1.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(checked(SMS));
        assertEquals(1, stored(SMS));
    }

    @Test
    public void unableDialogCancelLeavesSwitchOff() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        click(SMS);
        // Even with RESULT_OK the "unable" dialog appears, because no contact was stored: the
        // stored list decides the outcome, not the result code.
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_OK, null);
        idle();
        // Cancel leaves the switch off, writes nothing (-1) and clears the fragment's pending
        // flag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        idle();
        assertFalse(checked(SMS));
        assertEquals(-1, stored(SMS));
        assertFalse(fragment.addEmergencyContactPending);
    }

    @Test
    public void autoSendWithoutPermissionsRequestsThenShowsTips() {
        // No permissions are granted here, so the tap asks for them first.
        start();
        click(SMS);
        IntentForResult request = nextForResult();
        // The request goes out as an activity for result with ACTION_REQUEST_PERMISSIONS, with
        // SEND_SMS first and fine location second.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] asked = request.intent.getStringArrayExtra(
                PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.SEND_SMS, asked[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[1]);
        // Denied, and the system will not ask again.
        Intent denied = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {
                        PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Both permissions are reported denied, so the switch stays off.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, denied);
        idle();
        assertFalse(checked(SMS));
        // The next try asks no more but shows the tips; Settings opens this app's details.
        shadowOf(activity).clearNextStartedActivities();
        // The second tap starts no request and shows the tips dialog instead.
        click(SMS);
        assertNull(nextForResult());
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tips.isShowing());
        tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens this app's details page in system settings, addressed by a
        // package: URI.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
        // Pressing the negative button on the same dialog afterwards still leaves the switch off.
        tips.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(checked(SMS));
    }

    @Test
    public void autoDialPermissionsAndContacts() {
        start();
        // The dial switch asks for permissions first, with CALL_PHONE as the first name.
        click(DIAL);
        IntentForResult request = nextForResult();
        assertEquals(Manifest.permission.CALL_PHONE, request.intent.getStringArrayExtra(
                PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // Granted, with a contact stored: the switch turns on.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE);
        // A contact is stored before the result comes back, so the switch can turn on.
        storeContact();
        // The result carries an empty Intent; with both permissions granted on the application and
        // a contact stored, the switch turns on and writes 1.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertTrue(checked(DIAL));
        assertEquals(1, stored(DIAL));
        // A second tap turns it off and writes 0.
        click(DIAL);
        assertEquals(0, stored(DIAL));
    }

    @Test
    public void autoDialHiddenWhenNotSupported() throws Exception {
        Thread.sleep(500); // the application's own config load
        // A static flag shared by every test in the run, so the finally block restores it even
        // when an assertion fails.
        EmergencyUtils.autoDialSupported = false;
        try {
            start();
            // When auto-dial is unsupported, both the dial switch and the recording preview row
            // are removed from the screen.
            assertNull(fragment.findPreference(DIAL));
            assertNull(fragment.findPreference("sos_preview_record"));
        } finally {
            EmergencyUtils.autoDialSupported = true;
        }
    }

    @Test
    public void previewStartsAndStops() {
        // Every media source reports a 1000 ms duration and zero preparation delay, so the preview
        // can start without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        ImageView icon = activity.findViewById(R.id.play_record);
        click("sos_preview_record");
        // The first tap starts playback and the icon turns into the pause drawable; the second
        // stops it and the play drawable returns.
        assertEquals(R.drawable.ic_pause_sos_record,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        click("sos_preview_record");
        assertEquals(R.drawable.ic_play_sos_record,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void providerAnswersFromSosSupport() {
        // Registers the provider under the same authority that the URI below uses.
        Robolectric.setupContentProvider(SosSettingsVisibleProvider.class,
                "com.android.emergency.settings.SosSettingsVisibleProvider");
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://com.android.emergency.settings.SosSettingsVisibleProvider");
        Bundle search = new Bundle();
        search.putString("className", SosEmergencyContactSettings.class.getName());
        String menu = "checkMenuIsSupportToShow";
        String category = "com.android.emergency.category.sos_setting_entry";
        // The menu check answers true only for the SOS entry category: another category gives a
        // Bundle without IS_SUPPORT, and an unknown method name gives null.
        assertTrue(resolver.call(uri, menu, category, null).getBoolean("IS_SUPPORT"));
        assertTrue(resolver.call(uri, "checkResIsSupportToSearch", null, search)
                .getBoolean("IS_SUPPORT"));
        assertFalse(resolver.call(uri, menu, "other", null).containsKey("IS_SUPPORT"));
        assertNull(resolver.call(uri, "other", null, null));
        // Once the device is not voice capable, both checks answer false; the true default in
        // getBoolean makes the assertion fail if the key were missing.
        shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceCapable(false);
        assertFalse(resolver.call(uri, menu, category, null).getBoolean("IS_SUPPORT", true));
        assertFalse(resolver.call(uri, "checkResIsSupportToSearch", null, search)
                .getBoolean("IS_SUPPORT", true));
    }
}
