/*
 * Tests the emergency rescue screen, its settings fragment and EmergencyRescueService. setUp
 * grants phone, SMS and location permissions, gives one active SIM, stores two contacts, adds
 * camera "0" and registers the help sound's media info. It also clears the HostShadows SMS and
 * address records that later assertions read. Location fixes are injected by reading the callback
 * out of the service's private location helper with reflection, then waiting for any address
 * lookup thread and draining the looper. The torch and sound run on service threads that the tests
 * fetch by field name and join before asserting.
 */
package com.android.emergency.rescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Location;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;

import com.android.emergency.HostShadows;
import com.android.emergency.R;
import com.android.emergency.TestContacts;
import com.android.emergency.edit.EditInfoActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.util.DataSource;

/** Emergency rescue: its screen, settings, location sharing by SMS, SOS torch and SOS sound. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyRescueTest {
    /**
     * setUp grants all six permissions; individual tests deny SEND_SMS to reach the permission
     * request and the no-permission stop reason.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Makes Robolectric bind real service instances, so the activity's mService in the first
        // test is a working EmergencyRescueService.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app).grantPermissions(PERMISSIONS);
        // One active subscription, id 1; the no-SIM step empties this list.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        TestContacts.register();
        TestContacts.store(app, TestContacts.add("John Smith", "5551234"),
                TestContacts.add("Jane Doe", "5555678"));
        // Camera "0" is the id whose torch mode the torch test reads back.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0",
                ShadowCameraCharacteristics.newCameraCharacteristics());
        // Registers the help sound resource with a 900 ms duration; the shadow media player
        // rejects data sources that have no registered media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.help), new ShadowMediaPlayer.MediaInfo(900, 0));
        // These records are static, so they are cleared here to keep one test's SMS and addresses
        // out of the next.
        HostShadows.Sms.SENT.clear();
        HostShadows.Places.addresses = new ArrayList<>();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, and throws
     * NoSuchFieldException when the name is not declared there.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the service and starts location sharing without going through the activity or the
     * permission and settings checks.
     */
    private static EmergencyRescueService sharingService() {
        EmergencyRescueService service =
                Robolectric.buildService(EmergencyRescueService.class).create().get();
        service.startLocation();
        return service;
    }

    /** The host's part: Play services hands a fix to the callback LocationHelperImpl registered. */
    private static void fix(EmergencyRescueService service, double lat, double lng)
            throws Exception {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Reads two private fields in a row: the service's locationResult helper, then that
        // helper's callbacks object.
        LocationCallback callback =
                (LocationCallback) field(field(service, "locationResult"), "callbacks");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        // Joins each thread named getAddressFromLocation for up to 5 s, then drains the looper, so
        // the SMS it leads to has been sent before the caller asserts.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("getAddressFromLocation".equals(thread.getName())) {
                thread.join(5000);
            }
        }
        idle();
    }

    private CharSequence notificationText() {
        // Status notifications use id 1; the stop reason is read from its text extra.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void rescueScreenShowsSettingsAndDrivesSharingTorchAndSound() throws Exception {
        // SEND_SMS is denied so that the share click has to request it.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        ActivityController<EmergencyRescueActivity> controller =
                Robolectric.buildActivity(EmergencyRescueActivity.class).setup();
        idle();
        EmergencyRescueActivity activity = controller.get();
        // mService is set once the activity binds to the service.
        EmergencyRescueService service = (EmergencyRescueService) field(activity, "mService");
        EmergencyRescueSettingFragment settings = (EmergencyRescueSettingFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.rescue_settings);
        // With default settings the switch is shown and the power_key_settings list is not; the
        // global test below checks the opposite.
        assertNotNull(settings.findPreference("power_key_switch"));
        assertNull(settings.findPreference("power_key_settings"));
        assertNotNull(settings.findPreference("op_auto_share_location"));

        Button share = activity.findViewById(R.id.rescue_location_button);
        share.performClick();
        assertEquals(Manifest.permission.SEND_SMS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Answers request code 1 with 0, PERMISSION_GRANTED; sharing has still not started,
        // because the location settings check must answer first.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.SEND_SMS},
                new int[] {0});
        assertFalse(service.isStartLocation());
        // The host answers the location settings check.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        idle();
        assertTrue(service.isStartLocation());
        assertEquals(app.getString(R.string.stop_share_location_btn), share.getText());
        share.performClick();
        idle();
        assertFalse(service.isStartLocation());
        assertEquals(app.getString(R.string.share_location_btn), share.getText());

        Button lamp = activity.findViewById(R.id.rescue_lamp_button);
        lamp.performClick();
        assertTrue(service.isLamp());
        assertEquals(app.getString(R.string.rescue_sos_lamp_stop), lamp.getText());
        // The thread is captured before stopping so it can be joined afterwards, ensuring the
        // torch has finished before the sound starts.
        Thread flashing = (Thread) field(service, "mSOSLampThread");
        lamp.performClick();
        assertFalse(service.isLamp());
        flashing.join(5000);
        Button voice = activity.findViewById(R.id.rescue_voice_button);
        voice.performClick();
        assertTrue(service.isVoice());
        assertEquals(app.getString(R.string.rescue_sos_voice_stop), voice.getText());
        ((Thread) field(service, "mSOSVoiceThread")).join(5000);
        voice.performClick();
        assertEquals(app.getString(R.string.rescue_sos_voice_start), voice.getText());
        controller.destroy();
    }

    @Test
    public void powerKeySwitchAndSelectStoreTheChoice() throws Exception {
        EmergencyRescueActivity activity =
                Robolectric.buildActivity(EmergencyRescueActivity.class).setup().get();
        EmergencyRescueSettingFragment settings = (EmergencyRescueSettingFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.rescue_settings);
        SwitchPreference powerKey = settings.findPreference("power_key_switch");
        // The switch starts off; turning it on writes 5 to the global tap count and turning it off
        // writes 0.
        assertFalse(powerKey.isChecked());
        powerKey.performClick();
        assertEquals(5, Settings.Global.getInt(app.getContentResolver(),
                "oneplus_emergency_tap_power_gesture_times"));
        powerKey.performClick();
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(),
                "oneplus_emergency_tap_power_gesture_times"));

        ListPreference select = settings.findPreference("power_key_select");
        assertEquals(app.getString(R.string.quick_emergency_select_call), select.getSummary());
        // The summary starts as the call option; the value "1" is accepted and the summary changes
        // to the share location option.
        assertTrue(select.callChangeListener("1"));
        assertEquals(app.getString(R.string.quick_emergency_select_share_location),
                select.getSummary());

        // The edit entry starts an activity that resolves to EditInfoActivity.
        settings.findPreference("edit_emergency").performClick();
        assertEquals(EditInfoActivity.class.getName(), app.getPackageManager()
                .resolveActivity(shadowOf(activity).getNextStartedActivity(), 0).activityInfo.name);
    }

    @Test
    public void globalPowerKeyListFollowsAffordanceAndConfirmsThreePresses() throws Exception {
        // The feature property is set for this test only and cleared in finally, so other tests
        // see an empty value.
        SystemProperties.set("persist.sys.op.features", "102");
        try {
            // With the affordance needed at creation, the list replaces the switch and shows "3";
            // setting it to 0 and draining the looper changes the shown value to "0", so the
            // fragment follows that setting.
            Settings.Global.putInt(app.getContentResolver(), "emergency_affordance_needed", 1);
            EmergencyRescueActivity activity =
                    Robolectric.buildActivity(EmergencyRescueActivity.class).setup().get();
            EmergencyRescueSettingFragment settings = (EmergencyRescueSettingFragment)
                    activity.getSupportFragmentManager().findFragmentById(R.id.rescue_settings);
            assertNull(settings.findPreference("power_key_switch"));
            ListPreference times = settings.findPreference("power_key_settings");
            assertEquals("3", times.getValue());
            Settings.Global.putInt(app.getContentResolver(), "emergency_affordance_needed", 0);
            idle();
            assertEquals("0", times.getValue());

            times.performClick();
            idle();
            Dialog list = ShadowDialog.getLatestDialog();
            assertTrue(list.isShowing());
            // The list dialog must be able to show over the lock screen.
            assertTrue((list.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
            list.dismiss();

            // 3 presses clash with the camera gesture: nothing is stored until confirmed.
            assertFalse(times.callChangeListener("3"));
            // The -1 default proves nothing was written before confirmation.
            assertEquals(-1, Settings.Global.getInt(app.getContentResolver(),
                    "oneplus_emergency_tap_power_gesture_times", -1));
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            // Confirming writes 3 to the global setting and updates the list value.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(3, Settings.Global.getInt(app.getContentResolver(),
                    "oneplus_emergency_tap_power_gesture_times"));
            assertEquals("3", times.getValue());
            // The observer is gone: the affordance no longer changes the shown value.
            Settings.Global.putInt(app.getContentResolver(), "emergency_affordance_needed", 0);
            idle();
            assertEquals("3", times.getValue());
        } finally {
            SystemProperties.set("persist.sys.op.features", "");
        }
    }

    @Test
    public void eachFixGoesToEveryContactUnlessWithin500Metres() throws Exception {
        EmergencyRescueService service = sharingService();
        fix(service, 48.8566, 2.3522);
        // The expected text is built from the same string resources, with the coordinates as
        // "48.8566" and "2.3522"; each contact gets "number: text", in stored order.
        String text = String.format(app.getString(R.string.rescue_location_sms),
                String.format(app.getString(R.string.latitude_and_longitude), "48.8566", "2.3522"))
                + " " + app.getString(R.string.oneplus_auto_sms);
        assertEquals(List.of("5551234: " + text, "5555678: " + text), HostShadows.Sms.SENT);

        // 0.0009 degrees of latitude is about 100 m, under 500 m, so nothing is sent; 0.0099
        // degrees is about 1.1 km, so both contacts get another SMS, four in all.
        fix(service, 48.8575, 2.3522); // about 100 m away
        assertEquals(2, HostShadows.Sms.SENT.size());
        fix(service, 48.8665, 2.3522); // about 1.1 km away
        assertEquals(4, HostShadows.Sms.SENT.size());
        ((LocationHelper.LocationChangeListener) field(field(service, "locationResult"),
                "locationListener")).locationChanged(null, null); // an update without a location
        assertEquals(4, HostShadows.Sms.SENT.size());
        assertTrue(service.isStartLocation());
        // 0.0044966 degrees of latitude times about 111.2 km per degree is about 500 m; with a
        // delta of 0 the result must be exactly 500.0.
        assertEquals(500, EmergencyRescueService.getDistance(0, 0, 0.0044966, 0), 0);
    }

    @Test
    public void fixWithAnAddressSendsTheAddress() throws Exception {
        Address address = new Address(Locale.US);
        address.setCountryName("United States");
        address.setAddressLine(0, "United States, 1 Main Street, Springfield");
        // The address line begins with its country name; the expected SMS holds "1 Main Street,
        // Springfield", so the country and the following ", " are dropped.
        HostShadows.Places.addresses = List.of(address);
        fix(sharingService(), 39.78, -89.65);
        assertEquals("5551234: " + String.format(app.getString(R.string.rescue_location_sms),
                "1 Main Street, Springfield") + " " + app.getString(R.string.oneplus_auto_sms),
                HostShadows.Sms.SENT.get(0));
    }

    @Test
    public void eachStopReasonEndsSharingAndIsPosted() throws Exception {
        // Each step adds a fault that the service checks before the previous one.
        TestContacts.store(app);
        // store with no URIs writes the empty string, so there are no contacts.
        assertStopsWith(R.string.share_location_is_stop_by_no_contacts);
        // An empty list of active subscriptions means no SIM.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos();
        assertStopsWith(R.string.share_location_is_stop_by_no_sim);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertStopsWith(R.string.share_location_is_stop_by_airmode_on);
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        assertStopsWith(R.string.share_location_is_stop_by_no_permission);
        // No SMS was sent in any of the four runs.
        assertTrue(HostShadows.Sms.SENT.isEmpty());
    }

    /**
     * Uses a fresh service each time; the first fix makes the service check for faults, which must
     * end sharing and post the reason as the text of notification 1.
     */
    private void assertStopsWith(int reason) throws Exception {
        EmergencyRescueService service = sharingService();
        fix(service, 48.8566, 2.3522);
        assertFalse(service.isStartLocation());
        assertEquals(app.getString(reason), notificationText().toString());
    }

    @Test
    public void notificationStopActionEndsSharing() throws Exception {
        EmergencyRescueService service = sharingService();
        // The foreground notification's first action is the stop action; its saved intent is fed
        // straight into onStartCommand with start id 2.
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.stop_share_location_btn), ongoing.actions[0].title);
        service.onStartCommand(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent(), 0, 2);
        idle();
        assertFalse(service.isStartLocation());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void sosTorchFlashesUntilStopped() throws Exception {
        CameraManager camera = app.getSystemService(CameraManager.class);
        // Synchronized because torch callbacks can arrive on another thread while the test thread
        // polls the list.
        List<Boolean> modes = Collections.synchronizedList(new ArrayList<>());
        camera.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                modes.add(enabled);
            }
        }, null);
        EmergencyRescueService service =
                Robolectric.buildService(EmergencyRescueService.class).create().get();
        service.startLamp();
        Thread lamp = (Thread) field(service, "mSOSLampThread");
        // Polls up to 250 times 20 ms, five seconds, until the torch has been switched on at least
        // once.
        for (int i = 0; i < 250 && !modes.contains(true); i++) {
            Thread.sleep(20);
        }
        service.stopLamp();
        lamp.join(5000);
        assertFalse(lamp.isAlive());
        assertTrue(modes.contains(true));
        // After stopping, the torch on camera "0" must be left off.
        assertFalse(shadowOf(camera).getTorchMode("0"));
    }

    @Test
    public void sosSoundPlaysAtFullVolumeAndRestoresIt() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Volume starts at 4; starting the sound raises it to the maximum, and stopping it must
        // restore 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        EmergencyRescueService service =
                Robolectric.buildService(EmergencyRescueService.class).create().get();
        service.startVoice();
        Thread voice = (Thread) field(service, "mSOSVoiceThread");
        voice.join(5000);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The player is read from the sound thread object itself, not from the service.
        android.media.MediaPlayer player = (android.media.MediaPlayer) field(voice, "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        service.stopVoice();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(service.isVoice());
    }

    @Test
    public void destroyingTheServiceStopsTorchAndSound() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        ServiceController<EmergencyRescueService> controller =
                Robolectric.buildService(EmergencyRescueService.class).create();
        controller.get().startLamp();
        controller.get().startVoice();
        Thread lamp = (Thread) field(controller.get(), "mSOSLampThread");
        ((Thread) field(controller.get(), "mSOSVoiceThread")).join(5000);
        // Destroying the service must end the torch thread and put the music volume back to 4.
        controller.destroy();
        lamp.join(5000);
        assertFalse(lamp.isAlive());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
