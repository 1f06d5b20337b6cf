/*
 * Removes the saved "emergency_contacts" entry from the default shared preferences when the system
 * reports that the contacts provider package has had its data cleared.
 */
package com.ixlalor.emergency;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

public class ContactsDataCleanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                final String name = data.getSchemeSpecificPart();
                // For this broadcast the intent data is a package: URI, so its scheme-specific
                // part is the package name whose data was cleared.
                if ("com.android.providers.contacts".equals(name)) {
                    // goAsync keeps the broadcast open after onReceive returns so the preference
                    // commit can run on a worker thread. The exception is swallowed so that finish
                    // is always reached.
                    final PendingResult result = goAsync();
                    new Thread(() -> {
                        try {
                            PreferenceManager.getDefaultSharedPreferences(context)
                                .edit().remove("emergency_contacts").commit();
                        } catch (Exception e) {
                        }
                        result.finish();
                    }).start();
                }
            }
        }
    }
}
