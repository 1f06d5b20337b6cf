/*
 * Robolectric tests of the simplified emergency info screen: the listed contacts and numbers, the
 * empty-state panel, the hasEmergencyInfo rules, the reminder banner driven by the launch extra or
 * by ReminderManager, key handling, and hiding the system bars over the keyguard.
 */
package com.android.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.emergency.view.ViewSimplifiedInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimplifiedInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestContacts.register();
    }

    /**
     * Launches the activity through create, start, resume and visible, with the banner type as the
     * sos_reminder_visible extra, then runs the main looper's pending work so posted updates land
     * before the assertions.
     */
    private static ViewSimplifiedInfoActivity start(int reminder) {
        Intent intent = new Intent().putExtra("sos_reminder_visible", reminder);
        ViewSimplifiedInfoActivity activity =
                Robolectric.buildActivity(ViewSimplifiedInfoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Collects, depth first, the text of every visible TextView under the view, one per line; a
     * view that is not visible drops its whole subtree, so the result is what a user could read.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void listsStoredContactsAndNumbers() {
        TestContacts.store(context, TestContacts.add("John Smith", "5551234"),
                TestContacts.add("Jane Doe", "5555678"));
        ViewSimplifiedInfoActivity activity = start(0);
        String shown = texts(activity.getWindow().getDecorView());
        // Name and number must be adjacent lines, so they sit in one row in this order.
        assertTrue(shown, shown.contains("John Smith\n5551234"));
        assertTrue(shown, shown.contains("Jane Doe\n5555678"));
        assertTrue(shown, shown.contains(context.getString(R.string.simplified_emergency_numbers)));
        // With contacts stored, the no-information panel stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.rv_no_emergencyinfo).getVisibility());
    }

    @Test
    public void nothingStoredShowsNoInfoPanel() {
        // Nothing is stored in this test, so the no-information panel shows.
        ViewSimplifiedInfoActivity activity = start(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rv_no_emergencyinfo).getVisibility());
    }

    @Test
    public void hasEmergencyInfoRules() {
        assertFalse(EmergencyUtils.hasEmergencyInfo(context));
        // A stored contact that no longer exists is no information.
        TestContacts.store(context, Uri.parse("content://com.android.contacts/data/999"));
        assertFalse(EmergencyUtils.hasEmergencyInfo(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PreferenceKeys.KEY_BLOOD_TYPE, "A+").commit();
        // A single profile field such as blood type is enough.
        assertTrue(EmergencyUtils.hasEmergencyInfo(context));
    }

    @Test
    public void bannerFollowsExtraAndTapReturns() {
        assertEquals(View.GONE, start(0).findViewById(R.id.remind_container).getVisibility());
        // Banner types 1 to 3 index this array from 0: type 2, for example, shows
        // notify_contact_fail_no_sim.
        int[] texts = {R.string.share_location_background_tips,
                R.string.notify_contact_fail_no_sim, R.string.notify_contact_fail_no_service};
        for (int type = 1; type <= 3; type++) {
            ViewSimplifiedInfoActivity activity = start(type);
            View banner = activity.findViewById(R.id.remind_container);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals(context.getString(texts[type - 1]),
                    ((TextView) activity.findViewById(R.id.banner_title)).getText().toString());
            // Tapping the banner finishes the activity, which is checked through isFinishing.
            banner.performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void followsReminderManager() {
        ViewSimplifiedInfoActivity activity = start(0);
        // State 2 shows the same no-SIM text that launch extra 2 gives, so the manager's states
        // match the extra's types.
        ReminderManager.getInstance().notifyRemindStateChanged(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remind_container).getVisibility());
        assertEquals(context.getString(R.string.notify_contact_fail_no_sim),
                ((TextView) activity.findViewById(R.id.banner_title)).getText().toString());
        // State 0 hides the banner without closing the screen; the two exit notifications below do
        // close it.
        ReminderManager.getInstance().notifyRemindStateChanged(0);
        assertEquals(View.GONE, activity.findViewById(R.id.remind_container).getVisibility());
        assertFalse(activity.isFinishing());
        ReminderManager.getInstance().notifySosExit();
        assertTrue(activity.isFinishing());

        // A fresh activity is needed, since the first one is already finishing.
        activity = start(0);
        ReminderManager.getInstance().notifyExitSosBackground();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAndHomeSwallowedUpCloses() {
        ViewSimplifiedInfoActivity activity = start(0);
        // onKeyDown returns true for both back and home, consuming them, and the activity keeps
        // running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HOME,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertFalse(activity.isFinishing());
        // The action bar's up button is the way out.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemBarsHiddenAgainOnFocusOnlyOverKeyguard() {
        ViewSimplifiedInfoActivity activity = start(0);
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first shows whether the focus change sets them again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        // Without a locked keyguard, gaining focus leaves the navigation bar visible.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // With the keyguard locked, the same focus change hides the navigation bar again.
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        activity.onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
