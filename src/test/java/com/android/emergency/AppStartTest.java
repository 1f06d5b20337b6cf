/*
 * Robolectric tests of app start-up, the emergency content provider's call methods and the
 * package-data-cleared receiver; background work is awaited with sleeps or by polling a condition.
 */
package com.android.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App start-up, the emergency data provider and the contacts-cleared receiver. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls every 20 ms for at most 100 tries, about two seconds, and returns silently on timeout,
     * so the assertion after it reports the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void startUpLoadsConfigInBackgroundUnlessSkipped() throws Exception {
        // Lets the load started by the test application itself finish first, so it cannot write
        // privacyStatementNumber after the reset below.
        Thread.sleep(500); // the test application's own start-up load
        // -1 marks the value as not loaded yet, so any load that runs overwrites it.
        EmergencyUtils.privacyStatementNumber = -1;
        EmergencyUtils.skipBackgroundInit = true;
        new EmergencyApplication().onCreate();
        // With skipBackgroundInit set, the value must still be -1 after this wait, showing that no
        // load ran.
        Thread.sleep(300);
        assertEquals(-1, EmergencyUtils.privacyStatementNumber);

        EmergencyUtils.skipBackgroundInit = false;
        new EmergencyApplication().onCreate();
        waitFor(() -> EmergencyUtils.privacyStatementNumber != -1);
        assertEquals(3, EmergencyUtils.privacyStatementNumber);
        assertTrue(EmergencyUtils.autoDialSupported);
    }

    @Test
    public void providerGivesAndClearsTheStoredData() {
        TestContacts.register();
        Uri contact = TestContacts.add("Jane Doe", "5555678");
        TestContacts.store(context, contact);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("name", "John Smith").putString("blood_type", "A+").commit();
        Uri uri = Uri.parse("content://com.ixlalor.emergency");
        // getEmergencyData returns all fields in a Bundle; an unset field such as allergies reads
        // as null.
        Bundle data = context.getContentResolver().call(uri, "getEmergencyData", null, null);
        assertEquals("John Smith", data.getString("name"));
        assertEquals("A+", data.getString("blood_type"));
        assertNull(data.getString("allergies"));
        // The stored contact comes back as its URI string.
        assertEquals(contact.toString(), data.getString("emergency_contacts"));

        context.getContentResolver().call(uri, "ClearEmergencyData", null, null);
        data = context.getContentResolver().call(uri, "getEmergencyData", null, null);
        // After clearing, both the profile fields and the contacts read back as null.
        assertNull(data.getString("name"));
        assertNull(data.getString("emergency_contacts"));
    }

    /**
     * Delivers the broadcast to the manifest's receivers as the system would (Robolectric's
     * manifest filters keep only the actions, so the receivers are registered again with the
     * package scheme the manifest gives).
     */
    private void broadcast(Intent intent) {
        for (BroadcastReceiver receiver :
                shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            // The filter carries the intent's action plus the package scheme, so it matches a
            // package: data URI.
            IntentFilter filter = new IntentFilter(intent.getAction());
            filter.addDataScheme("package");
            context.registerReceiver(receiver, filter);
        }
        context.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactsDataClearedDropsStoredContactsOnlyForTheContactsProvider()
            throws Exception {
        TestContacts.register();
        TestContacts.store(context, TestContacts.add("Jane Doe", "5555678"));
        // Clearing another package's data must leave the stored contacts alone; the 200 ms sleep
        // gives any background removal time to run.
        broadcast(new Intent("android.intent.action.PACKAGE_DATA_CLEARED",
                Uri.parse("package:com.android.providers.telephony")));
        Thread.sleep(200);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .contains("emergency_contacts"));

        broadcast(new Intent("android.intent.action.PACKAGE_DATA_CLEARED",
                Uri.parse("package:com.android.providers.contacts")));
        // Removal is asynchronous, so the test polls until the key is gone, then asserts.
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(context)
                .contains("emergency_contacts"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .contains("emergency_contacts"));
    }
}
