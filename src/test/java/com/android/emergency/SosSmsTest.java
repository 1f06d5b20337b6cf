/*
 * Tests of the SOS text messages. ReminderManager binds SosSendSmsService, which on each location
 * fix texts every stored contact; HostShadows.Sms.SENT records each message as "number: text".
 * setUp enables sending, grants the permissions, readies the SIM and makes the SOS screen the top
 * task; tearDown stops sending and destroys the service so no timer outlives its test. Timed
 * resends are driven by firing the service's scheduled alarms through fire(), and fixes are fed in
 * through the LocationManager shadow.
 */
package com.android.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.emergency.settings.SosEmergencyContactSettings;
import com.android.emergency.view.EmergencyNumberActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Future;

/** SOS SMS with location: SosSendSmsService driven by ReminderManager. */
@RunWith(RobolectricTestRunner.class)
public class SosSmsTest {
    /**
     * The first stored contact, so the first recorded message in each test.
     */
    private static final String JOHN = "5551234";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both the sent-message record and the address-lookup answers are static, so they are
        // reset for each test.
        HostShadows.Sms.SENT.clear();
        HostShadows.Places.addresses = new ArrayList<>();
        TestContacts.register();
        TestContacts.store(app, TestContacts.add("John Smith", JOHN),
                TestContacts.add("Jane Doe", "5555678"));
        // Sending needs the setting, the permissions, a ready SIM with a subscription and the SOS
        // screen on top, all set here.
        SosEmergencyContactSettings.setAutoSendSosSmsEnabled(app, true);
        shadowOf(app).grantPermissions("android.permission.SEND_SMS",
                "android.permission.ACCESS_FINE_LOCATION", "com.huawei.emergency.permission.SUPP_SOS");
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        // The host reports the SOS screen on top.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, EmergencyNumberActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
    }

    @After
    public void tearDown() {
        // A device destroys the service, and so its 15 s timer, once the last client unbinds;
        // this host does not, and a timer left running would send during a later test.
        SosSendSmsService service = ReminderManager.getInstance().smsService;
        ReminderManager.getInstance().stopSendSosSms();
        if (service != null) {
            service.onDestroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binds the service and, once connected, starts sending, as the SOS screen does. */
    private SosSendSmsService startSending() {
        // The first call binds the service; idling delivers the connection, and the second call
        // then starts sending on the connected service.
        ReminderManager.getInstance().startSendSosSms(app);
        idle();
        ReminderManager.getInstance().startSendSosSms(app);
        return ReminderManager.getInstance().smsService;
    }

    /**
     * Feeds a GPS fix stamped with the current time, then idles so the service handles it before
     * the test checks.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    /** Fires the service's alarm whose action ends so; false when none is set. */
    private boolean fire(String action) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(action)) {
                alarms.fireAlarm(alarm);
                idle();
                return true;
            }
        }
        return false;
    }

    /**
     * The app's string with the given format arguments, built the same way the service builds its
     * texts.
     */
    private String text(int id, Object... args) {
        return app.getString(id, args);
    }

    /**
     * The screen starts sending itself, and one fix texts both contacts in stored order. A success
     * toast follows, and the banner shows the background location-sharing tip. Worked latitude:
     * 48.8566 is 48 degrees, 0.8566×60 = 51.396 gives 51 minutes, and 0.396×60 = 23.76 seconds,
     * hence N 48°51′23.76″.
     */
    @Test
    public void sosScreenSendsLocationToEveryContact() {
        EmergencyNumberActivity activity =
                Robolectric.buildActivity(EmergencyNumberActivity.class).setup().get();
        idle();
        fix(48.8566, 2.3522);
        String message = text(R.string.sos_sms_content, "N 48°51′23.76″, E 2°21′7.92″");
        assertEquals(Arrays.asList(JOHN + ": " + message, "5555678: " + message),
                HostShadows.Sms.SENT);
        assertEquals(text(R.string.send_help_sms_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remind_container).getVisibility());
        assertEquals(text(R.string.share_location_background_tips),
                ((TextView) activity.findViewById(R.id.remind)).getText().toString());
    }

    /**
     * Declining the privacy statement on start means a later fix sends nothing.
     */
    @Test
    public void cancellingThePrivacyUpdateSendsNothing() {
        Robolectric.buildActivity(EmergencyNumberActivity.class).setup();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE)
                .performClick();
        idle();
        fix(48.8566, 2.3522);
        assertEquals(Collections.emptyList(), HostShadows.Sms.SENT);
    }

    /**
     * Running the location timer before any fix sends the no-location text, one message to each of
     * the two contacts.
     */
    @Test
    public void withoutFixTheTimerSendsNoLocationText() {
        SosSendSmsService service = startSending();
        new LocationTimerTask(service).run();
        idle();
        assertEquals(2, HostShadows.Sms.SENT.size());
        assertEquals(JOHN + ": " + text(R.string.sos_sms_content_no_location),
                HostShadows.Sms.SENT.get(0));
    }

    /**
     * With a lookup answer and mobile data on, the message uses the extended text with a map link
     * built from the coordinates. Worked latitude: -33.8688 is south, and 0.8688×60 = 52.128 gives
     * 52 minutes, and 0.128×60 = 7.68 seconds. The test waits on the first queued task because the
     * lookup runs off the main thread.
     */
    @Test
    public void lookupAnswerAddsMapLink() throws Exception {
        Address place = new Address(Locale.US);
        place.setLatitude(-33.8688);
        place.setLongitude(151.2093);
        HostShadows.Places.addresses = Collections.singletonList(place);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        SosSendSmsService service = startSending();
        fix(-33.8688, 151.2093);
        ((Future<?>) service.tasks.get(0)).get();
        idle();
        assertEquals(JOHN + ": " + text(R.string.sos_sms_content_ext,
                "https://maps.google.com/?q=-33.8688,151.2093 ", "S 33°52′7.68″, E 151°12′33.48″"),
                HostShadows.Sms.SENT.get(0));
    }

    /**
     * formatLocation reads latitude then longitude from locationParts as strings, and a negative
     * sign selects S or W. For example, 12.5 becomes 12°30′0.00″ and 45.25 becomes 45°15′0.00″.
     */
    @Test
    public void formatsAllFourHemispheres() {
        SosSendSmsService service = Robolectric.buildService(SosSendSmsService.class).create().get();
        String[][] cases = {
                {"12.5", "45.25", "N 12°30′0.00″, E 45°15′0.00″"},
                {"12.5", "-45.25", "N 12°30′0.00″, W 45°15′0.00″"},
                {"-12.5", "45.25", "S 12°30′0.00″, E 45°15′0.00″"},
                {"-12.5", "-45.25", "S 12°30′0.00″, W 45°15′0.00″"}};
        for (String[] c : cases) {
            service.locationParts = new ArrayList<>(Arrays.asList(c[0], c[1]));
            assertEquals(c[2], service.formatLocation());
        }
    }

    /**
     * Each send texts both contacts, so the count grows by two. The two-minute alarm resends only
     * when the position has moved about 500 m or more since the last send; 600 m does and 220 m
     * does not. The ten-minute alarm resends regardless of distance.
     */
    @Test
    public void repeatsAfterTwoMinutesAndFiveHundredMetresOrAfterTenMinutes() {
        startSending();
        fix(48.8566, 2.3522);
        fix(48.8620, 2.3522); // 600 m on, inside two minutes
        // Only the first fix sent; a move inside the two-minute window waits for the alarm.
        assertEquals(2, HostShadows.Sms.SENT.size());
        assertTrue(fire("TwoMinutesTimeOut")); // two minutes, 600 m from the last send
        assertEquals(4, HostShadows.Sms.SENT.size());
        fix(48.8640, 2.3522); // 220 m on
        assertTrue(fire("TwoMinutesTimeOut"));
        assertEquals(4, HostShadows.Sms.SENT.size());
        assertTrue(fire("TenMinutesTimeOut")); // ten minutes, whatever the distance
        assertEquals(6, HostShadows.Sms.SENT.size());
    }

    /**
     * Reminder state 2 follows an absent SIM and state 3 a SIM asking for a PIN; in neither case
     * is anything sent.
     */
    @Test
    public void tellsNoSimOrNoService() {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        startSending();
        fix(48.8566, 2.3522);
        assertEquals(2, ReminderManager.getInstance().reminderState);
        // A service no screen has bound has no listener to tell.
        SosSendSmsService.sendSosSms(
                Robolectric.buildService(SosSendSmsService.class).create().get(), new Location("gps"));
        // The next fix reaches the bound service again, now with a PIN-locked SIM.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        fix(48.8566, 2.3522);
        assertEquals(3, ReminderManager.getInstance().reminderState);
        assertTrue(HostShadows.Sms.SENT.isEmpty());
    }

    /**
     * When no task shows the SOS screen on top, a fix sends nothing and the manager drops its
     * service.
     */
    @Test
    public void stopsWhenNoSosScreenIsOnTop() {
        startSending();
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
        fix(48.8566, 2.3522);
        assertTrue(HostShadows.Sms.SENT.isEmpty());
        assertNull(ReminderManager.getInstance().smsService);
    }

    /**
     * Ten-minute alarms are fired until none is scheduled, with 40 as the upper bound. The limit
     * is 30 sends × 2 contacts = 60 messages, after which even a new fix adds nothing and the
     * reminder state is back to 0.
     */
    @Test
    public void stopsAfterThirtySends() {
        startSending();
        fix(48.8566, 2.3522);
        for (int i = 0; i < 40 && fire("TenMinutesTimeOut"); i++) {
            // each ten-minute window sends again
        }
        fix(10.0, 10.0);
        assertEquals(60, HostShadows.Sms.SENT.size());
        assertEquals(0, ReminderManager.getInstance().reminderState);
    }
}
