/*
 * Drives the power-key emergency settings screen under Robolectric and checks how its radio rows
 * reflect, and write, the global setting that holds the number of power presses. Each test seeds
 * Global or Secure settings before start(), which builds the activity and drains the main looper
 * so work posted during setup has already run. Later clicks, and looper idles after setting
 * changes or dialog buttons, let the test observe both the checked row and what the screen stored.
 * The cases cover an unset value that follows the affordance flag, a stored value that selects its
 * own row, and the three-press row asking for confirmation only while the camera double-tap
 * gesture is on.
 */
package com.android.emergency.rescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.android.emergency.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PowerKeySettingTest {
    /**
     * Global settings key that is always read with a default of -1, so an assertion of -1 means
     * the screen never wrote the key.
     */
    private static final String TIMES = "oneplus_emergency_tap_power_gesture_times";
    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * setupActivity runs create, start and resume, and the idle then runs anything those callbacks
     * posted, so radio states are final before the caller reads them.
     */
    private PowerKeySetting start() {
        PowerKeySetting activity = Robolectric.setupActivity(PowerKeySetting.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The cast fails with ClassCastException if the id names a view that is not a RadioButton.
     */
    private static boolean checked(PowerKeySetting activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void unsetFollowsAffordanceNeeded() {
        Settings.Global.putInt(resolver, "emergency_affordance_needed", 1);
        PowerKeySetting activity = start();
        assertTrue(checked(activity, R.id.power_emergency_3));
        assertFalse(checked(activity, R.id.close_power_emergency));

        // The flag changes after the screen is already up, and one looper idle is enough for the
        // checked row to move to "close", so the screen follows the setting while it runs. TIMES
        // stays -1, which shows that the displayed choice is derived and not written back.
        Settings.Global.putInt(resolver, "emergency_affordance_needed", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked(activity, R.id.close_power_emergency));
        assertFalse(checked(activity, R.id.power_emergency_3));
        assertEquals(-1, Settings.Global.getInt(resolver, TIMES, -1));
    }

    @Test
    public void storedValueChecksItsRowAndTappingStores() {
        Settings.Global.putInt(resolver, TIMES, 5);
        PowerKeySetting activity = start();
        assertTrue(checked(activity, R.id.power_emergency_5));

        // The click goes to the row container (the _pan id) rather than to the radio button;
        // choosing "close" stores 0 and moves the check off the five-press row.
        activity.findViewById(R.id.close_power_emergency_pan).performClick();
        assertEquals(0, Settings.Global.getInt(resolver, TIMES, -1));
        assertTrue(checked(activity, R.id.close_power_emergency));
        assertFalse(checked(activity, R.id.power_emergency_5));
    }

    @Test
    public void threeAsksFirstWhileCameraGestureIsOn() {
        Settings.Secure.putInt(resolver, "op_app_double_tap_power_gesture", 1);
        PowerKeySetting activity = start();
        // With this Secure setting at 1, tapping the three-press row opens a dialog instead of
        // storing, and the dialog's message names the conflict.
        activity.findViewById(R.id.power_emergency_3_pan).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.power_key_conflict_swipe_cards),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText()
                        .toString());

        // The negative button dismisses the dialog without writing, so TIMES is still -1.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, Settings.Global.getInt(resolver, TIMES, -1));

        // A second tap brings up a new dialog; confirming it with the positive button stores 3 and
        // checks the three-press row.
        activity.findViewById(R.id.power_emergency_3_pan).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, Settings.Global.getInt(resolver, TIMES, -1));
        assertTrue(checked(activity, R.id.power_emergency_3));
    }

    @Test
    public void threeIsStoredDirectlyWithoutCameraGesture() {
        // With this Secure setting at 1, the click stores 3 straight away: no dialog is answered
        // and no looper idle is needed before the read.
        Settings.Secure.putInt(resolver, "camera_double_tap_power_gesture_disabled", 1);
        PowerKeySetting activity = start();
        activity.findViewById(R.id.power_emergency_3_pan).performClick();
        assertEquals(3, Settings.Global.getInt(resolver, TIMES, -1));
    }
}
