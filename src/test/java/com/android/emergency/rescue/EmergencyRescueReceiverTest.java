/*
 * Tests the boot receiver that can post a notice after an upgrade. Each test writes an upgrade
 * record into the contacts provider with upgradedFrom and sends BOOT_COMPLETED. It then counts
 * posted notifications once the receiver's worker thread has had time to hand its results back to
 * the main thread. A notice is expected only for the "1300 to 1400" record, once across boots. A
 * tap count already present in the global settings suppresses it and sets the "updatedQ"
 * preference flag.
 */
package com.android.emergency.rescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.emergency.TestContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmergencyRescueReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registered so the upgrade record in upgradedFrom has a provider to insert into.
        TestContacts.register();
    }

    /**
     * Stores key "upgrade_version" with value "<versions>:ota", for example "1300 to 1400:ota".
     */
    private void upgradedFrom(String versions) {
        ContentValues row = new ContentValues();
        row.put("key", "upgrade_version");
        row.put("value", versions + ":ota");
        app.getContentResolver().insert(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,
                "oneplus_delete_contacts_info"), row);
    }

    /** Boots, then waits for the receiver's worker thread to hand back to the main thread. */
    private int bootAndCountNotifications() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Twenty rounds of a 50 ms sleep followed by a looper drain, about one second in all, so
        // the worker's posted tasks have run before the count is read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Counts the notifications currently active in the shadow notification manager.
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    @Test
    public void upgradeAcross1400PostsTheNoticeOnce() throws Exception {
        upgradedFrom("1300 to 1400");
        assertEquals(1, bootAndCountNotifications());
        // The notice is posted with id 1, and its content intent opens PowerKeySetting.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1);
        Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(PowerKeySetting.class.getName(), opened.getComponent().getClassName());

        // Clearing every notification and booting again with the same record must post nothing,
        // which shows the notice appears only once.
        app.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(0, bootAndCountNotifications());
    }

    @Test
    public void otherUpgradesPostNothing() throws Exception {
        upgradedFrom("1400 to 1500");
        assertEquals(0, bootAndCountNotifications());
    }

    @Test
    public void chosenTapCountPostsNothing() throws Exception {
        upgradedFrom("1300 to 1400");
        // A tap count of 5 is already set, so no notice is posted.
        android.provider.Settings.Global.putInt(app.getContentResolver(),
                "oneplus_emergency_tap_power_gesture_times", 5);
        assertEquals(0, bootAndCountNotifications());
        // The flag is still set to true even though nothing was posted.
        assertTrue(app.getSharedPreferences("oneplus_share_preference", 0)
                .getBoolean("updatedQ", false));
    }
}
