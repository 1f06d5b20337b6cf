/*
 * Drives the SOS countdown screen: the 3-2-1 count with vibration, the status bar disabling, key
 * handling, cancel, the single-instance rule, the permission tips dialog, and the emergency number
 * loader. setUp clears the static list of shown SOS activities and the number manager singleton,
 * because both are static and would otherwise carry state from one test into the next. tick()
 * waits real time for the countdown's timer and then drains the main looper so the work the timer
 * posted runs; assertions follow each tick.
 */
package com.android.emergency.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.emergency.EmergencyNumber;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.emergency.EmergencyNumberManager;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;
import com.android.emergency.settings.SosEmergencyContactSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

/** The SOS countdown: 3-2-1 with vibration, cancel, keys, permission tips, then the SOS screen. */
@RunWith(RobolectricTestRunner.class)
public class SosCountDownTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without this, an activity left in the list by an earlier test would make the next
        // countdown refuse to show.
        ReflectionHelpers.<java.util.List<?>>getStaticField(EmergencyUtils.class, "sSosActivities").clear();
        ReflectionHelpers.setStaticField(EmergencyNumberManager.class, "sInstance", null);
    }

    private static String count(Activity activity) {
        return ((TextView) activity.findViewById(R.id.count_down)).getText().toString();
    }

    /** Lets the countdown's timer tick once (a second) and runs what it posted. */
    private static void tick() throws InterruptedException {
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countsDownVibratingThenOpensSosScreen() throws Exception {
        ActivityController<ViewCountDownActivity> controller =
                Robolectric.buildActivity(ViewCountDownActivity.class).setup();
        ViewCountDownActivity activity = controller.get();
        StatusBarManager statusBar = context.getSystemService(StatusBarManager.class);
        // The status bar disable flags are set as soon as the screen is up, and the same value
        // must remain after the stop and restart cycle below.
        assertEquals(39911424, ((ShadowStatusBarManager) Shadow.extract(statusBar)).getDisableFlags());
        controller.pause().stop().restart().start().resume(); // the screen turned off and on
        assertEquals(39911424, ((ShadowStatusBarManager) Shadow.extract(statusBar)).getDisableFlags());
        assertEquals("3", count(activity));
        // Vibration is already running when the count shows 3.
        assertTrue(shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating());
        tick();
        assertEquals("2", count(activity));
        tick();
        assertEquals("1", count(activity));
        // At "1" nothing has been started yet; only the third tick opens the emergency number
        // screen and finishes the countdown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmergencyNumberActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        // Once the screen stops after finishing, the disable flags go back to 0.
        assertEquals(0, ((ShadowStatusBarManager) Shadow.extract(statusBar)).getDisableFlags());
    }

    @Test
    public void cancelStopsTheCountdownAndKeysAreSwallowed() throws Exception {
        ViewCountDownActivity activity =
                Robolectric.buildActivity(ViewCountDownActivity.class).setup().get();
        // Back and home presses are consumed (true is returned) and do not close the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HOME,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertFalse(activity.isFinishing());
        // The power key is handled on its down, not again on its up.
        activity.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));
        // The power key down alone marks the key as consumed.
        assertTrue(EmergencyUtils.isPowerKeyConsumed(activity));

        // Cancel finishes the screen and stops the timer: after three more ticks the count still
        // shows 3 and nothing has been started.
        activity.findViewById(R.id.cancel_text).performClick();
        assertTrue(activity.isFinishing());
        tick();
        tick();
        tick();
        assertEquals("3", count(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void secondSosIsRefusedWhileOneIsShown() {
        // The first countdown stays on screen, so the second one finishes at once.
        Robolectric.buildActivity(ViewCountDownActivity.class).setup();
        ViewCountDownActivity second =
                Robolectric.buildActivity(ViewCountDownActivity.class).setup().get();
        assertTrue(second.isFinishing());
    }

    @Test
    public void autoSendWithoutPermissionsShowsTipsOverTheCover() {
        // Auto-send is switched on while its permissions are not granted, so the countdown shows
        // the tips dialog with a cover view behind it.
        SosEmergencyContactSettings.setAutoSendSosSmsEnabled(context, true);
        ViewCountDownActivity activity =
                Robolectric.buildActivity(ViewCountDownActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialog_cover).getVisibility());
        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.dialog_cover).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyNumberSettingIsFilledByTheLoader() throws Exception {
        // The telephony list holds a single emergency number under key 0, so the loader has
        // exactly one number to report.
        ShadowTelephonyManager.setEmergencyNumberList(Collections.singletonMap(0,
                Collections.singletonList(new EmergencyNumber("999", "gb", "", 0,
                        Collections.emptyList(), 0, 0))));
        Robolectric.buildActivity(ViewCountDownActivity.class).setup();
        // Gives the loader started by the countdown time to run before the manager is read.
        Thread.sleep(300);
        EmergencyNumberManager manager = EmergencyNumberManager.getInstance(context);
        manager.refresh();
        assertEquals("999", manager.getEmergencyNumbers());
        assertEquals("United Kingdom", manager.getLocation("999"));
        // A number list set by customization wins.
        Settings.System.putString(context.getContentResolver(),
                "customization_emergency_number_list", "110,119,120");
        // A number list in the customization System setting takes precedence over the telephony
        // list after the next refresh.
        manager.refresh();
        assertEquals("110,119,120", manager.getEmergencyNumbers());
    }
}
