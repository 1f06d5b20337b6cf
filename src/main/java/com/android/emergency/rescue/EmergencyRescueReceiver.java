/*
 * On boot, runs a one-time check for whether the device was just upgraded across version 1400; if
 * so, it posts a notification that opens the power-key setting screen. A private preference flag
 * makes the check run only once, and the notification channel is created before any background
 * work starts. The contacts query and the version parsing run on a background thread while goAsync
 * keeps the broadcast alive. The notification and the finish of that pending result are posted
 * back to a Handler created in onReceive.
 */
package com.android.emergency.rescue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.android.emergency.R;

public class EmergencyRescueReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // 判断每次开机是否已经检测升级版本
            SharedPreferences sharePreference = context.getSharedPreferences(
                    "oneplus_share_preference",
                    Context.MODE_PRIVATE);
            boolean updatedQ = sharePreference.getBoolean(
                    "updatedQ", false);
            // Once the flag is set, later boots return here before creating the channel or
            // starting any thread.
            if (updatedQ) {
                return;
            }
            // The flag is written synchronously before the check runs, so the check counts as done
            // even if the query or parsing below fails or the thread returns early.
            sharePreference.edit()
                    .putBoolean("updatedQ", true)
                    .commit();
            NotificationChannel notificationChannel = new NotificationChannel(
                    "notification_default",
                    context.getResources().getText(R.string.app_label),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            NotificationManager notificationManager = context
                    .getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
            // goAsync keeps the broadcast alive after onReceive returns; every path through the
            // thread reaches the outer finally block that finishes it.
            final PendingResult pendingResult = goAsync();
            // Created on the thread running onReceive, so posted work runs there rather than on
            // the background thread.
            final Handler handler = new Handler();
            new Thread("rescue_boot") {
                @Override
                public void run() {
                    try {
                        int value = Settings.Global.getInt(context.getContentResolver(),
                                "oneplus_emergency_tap_power_gesture_times",
                                -1);
                        // Any stored value other than -1 ends the check; -1 is the default
                        // returned when the setting is absent.
                        if (value != -1) {
                            return;
                        }

                        Cursor cursor = null;
                        String versionInfo = null;
                        try {
                            cursor = context.getContentResolver().query(
                                    Uri.withAppendedPath(
                                            ContactsContract.AUTHORITY_URI,
                                            "oneplus_delete_contacts_info"),
                                    null,
                                    null,
                                    null,
                                    null);
                            if (cursor == null) {
                                return;
                            }
                            // Scans every row; if several rows carry the upgrade_version key, the
                            // last one wins.
                            while (cursor.moveToNext()) {
                                if ("upgrade_version"
                                        .equals(cursor.getString(0))) {
                                    versionInfo = cursor.getString(1);
                                }
                            }
                        } catch (Exception e) {
                            // Query failures are logged and leave versionInfo null, which ends the
                            // check below.
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        if (versionInfo == null) {
                            return;
                        }

                        // Expected form: "<source> to <target>:..."
                        int sourceVersion = 0;
                        int targetVersion = 0;
                        // Example: "1300 to 1400:x" splits into "1300 to 1400", then into 1300 and
                        // 1400. A string without a colon or without " to " leaves both values at
                        // 0, so no notice is sent. A non-numeric part makes Integer.valueOf throw,
                        // and the outer finally still finishes the result.
                        String[] versionSplit = versionInfo.split(":", 2);
                        if (versionSplit != null && versionSplit.length == 2) {
                            String[] descriptionVersions = versionSplit[0].split(" to ", 2);
                            if (descriptionVersions != null && descriptionVersions.length == 2) {
                                sourceVersion = Integer.valueOf(descriptionVersions[0]);
                                targetVersion = Integer.valueOf(descriptionVersions[1]);
                            }
                        }

                        // Notify only when the upgrade crossed version 1400
                        if (sourceVersion < 1400 && targetVersion >= 1400) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Notification.Builder builder = new Notification.Builder(context);
                                    builder.setChannelId("notification_default");
                                    builder.setContentTitle(context.getResources().getText(
                                            R.string.notify_trigger_disabled_title));
                                    builder.setContentText(context.getResources().getText(
                                            R.string.notify_trigger_disabled_text));
                                    builder.setSmallIcon(R.mipmap.ic_local_hospital_24dp);
                                    Intent i = new Intent(context, PowerKeySetting.class);
                                    builder.setContentIntent(PendingIntent.getActivity(context,
                                            0, i, 0));
                                    NotificationManager nm = (NotificationManager)
                                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Uses the fixed id 1, so a repeated post replaces the earlier
                                    // notification.
                                    nm.notify(1, builder.build());
                                }
                            });
                        }
                    } finally {
                        // Posted to the same handler after any notification runnable, so finish
                        // runs after the notify call.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pendingResult.finish();
                            }
                        });
                    }
                }
            }.start();
        }
    }
}
