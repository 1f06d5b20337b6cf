package com.android.emergency;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.CarrierConfigManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.emergency.preferences.EmergencyContactsPreference;
import com.android.internal.logging.MetricsLogger;
import com.android.internal.logging.nano.MetricsProto;
import com.huawei.android.app.WindowManagerEx;
import com.ixlalor.emergency.util.OnePlusEmergenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers and settings shared by the emergency screens.
 */
public class EmergencyUtils {
    /** Set (by a test or a host) to keep EmergencyApplication from its background start-up. */
    public static boolean skipBackgroundInit = false;

    // Settings, loaded by EmergencyConfigManager from emergency_config.properties.
    public static boolean autoDialSupported = true;
    public static boolean isRotationSupported = false;
    public static int privacyStatementNumber = 3;
    public static int privacyStatementCount = 3;
    public static int sosMessageSummaryValue = 30;

    // SOS settings screen.
    /** How many times the tutorial animation's two frames repeat in one cycle. */
    public static final int ANIM_LOOP_COUNT = 3;
    private static final String SOS_RECORD_PATH = "sos/sos_record.wav";
    private static final String[] SOS_SMS_PERMISSIONS = {
            Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] AUTO_DIAL_PERMISSIONS = {
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    private static final float BIG_FONT_SCALE = 1.3f;

    /** SOS calls the emergency number, so it needs a device that can make voice calls. */
    public static boolean isSosSupported(Context context) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        return telephonyManager != null && telephonyManager.isVoiceCapable();
    }

    /**
     * True when SEND_SMS was denied for good (handleSmsPermissionResult stored it) and is still
     * missing: only the app's settings can grant it now.
     */
    public static boolean shouldShowPermissionTips(Activity activity) {
        return activity != null && isNotifyPromptDisabled(activity)
                && activity.checkSelfPermission(Manifest.permission.SEND_SMS)
                        != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestSosSmsPermissions(Fragment fragment) {
        fragment.requestPermissions(SOS_SMS_PERMISSIONS, 100);
    }

    public static void requestAutoDialPermissions(Fragment fragment) {
        fragment.requestPermissions(AUTO_DIAL_PERMISSIONS, 200);
    }

    public static void setTutorialSummaryText(Context context, TextView view) {
        view.setText(R.string.sos_tutorial_summary);
    }

    public static void setServiceNoticeText(Context context, TextView view) {
        view.setText(R.string.sos_service_notice);
    }

    public static void setMoveToSosText(Context context, TextView view) {
        view.setText(R.string.sos_move_to_sos_tips);
    }

    public static boolean isBigFont(Context context) {
        return context.getResources().getConfiguration().fontScale >= BIG_FONT_SCALE;
    }

    /** The SOS recording, a path in the app's assets. */
    public static String getSosRecordPath(Context context) {
        return SOS_RECORD_PATH;
    }

    // Simplified information screen.
    /** Whether the owner stored any emergency information: the name, a medical row or a contact. */
    public static boolean hasEmergencyInfo(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        for (String key : PreferenceKeys.KEYS_EDIT_EMERGENCY_INFO) {
            if (!TextUtils.isEmpty(prefs.getString(key, null))) {
                return true;
            }
        }
        return hasEmergencyContacts(context);
    }

    /** Over the keyguard the system bars stay hidden. */
    public static boolean shouldHideSystemBars(Context context) {
        KeyguardManager keyguardManager =
                context.getSystemService(KeyguardManager.class);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    // SOS SMS.
    /** The device can send SMS. */
    public static boolean isSmsAvailable(Context context) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        return telephonyManager != null && telephonyManager.isSmsCapable();
    }

    /** A SIM in some slot is ready. */
    public static boolean isSimReady(Context context) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        for (int slot = 0; slot < telephonyManager.getPhoneCount(); slot++) {
            if (telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY) {
                return true;
            }
        }
        return false;
    }

    /** A SIM card is in some slot, ready or not. */
    public static boolean isDeviceReady() {
        TelephonyManager telephonyManager = TelephonyManager.getDefault();
        for (int slot = 0; slot < telephonyManager.getPhoneCount(); slot++) {
            int state = telephonyManager.getSimState(slot);
            if (state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMultiSim() {
        return TelephonyManager.getDefault().getPhoneCount() > 1;
    }

    /** The slot of a ready SIM with a subscription, or -1 (none, or airplane mode). */
    public static int getAvailableSubId(Context context) {
        if (OnePlusEmergenceUtil.isAirModeOn(context)) {
            return -1;
        }
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        for (int slot = 0; slot < telephonyManager.getPhoneCount(); slot++) {
            if (telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY && isSubIdValid(slot)) {
                return slot;
            }
        }
        return -1;
    }

    /** The subscription id of the SIM in the slot. */
    public static int toSubscriptionId(int slot) {
        int[] subIds = SubscriptionManager.getSubId(slot);
        return subIds == null || subIds.length == 0
                ? SubscriptionManager.INVALID_SUBSCRIPTION_ID : subIds[0];
    }

    public static boolean isSubIdValid(int slot) {
        return SubscriptionManager.isValidSubscriptionId(toSubscriptionId(slot));
    }

    /** The carrier wants a long SMS sent as separate messages. */
    public static boolean shouldSendSeparately(Context context, int slot) {
        CarrierConfigManager configManager =
                context.getSystemService(CarrierConfigManager.class);
        PersistableBundle config =
                configManager == null ? null : configManager.getConfigForSubId(toSubscriptionId(slot));
        return config != null && config.getBoolean(
                CarrierConfigManager.KEY_MMS_SEND_MULTIPART_SMS_AS_SEPARATE_MESSAGES_BOOL);
    }

    public static boolean isActivityOnTop(Context context, ComponentName component) {
        List<ActivityManager.RunningTaskInfo> tasks =
                context.getSystemService(ActivityManager.class).getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && component.equals(tasks.get(0).topActivity);
    }

    // Emergency contacts screens.
    /** What the contact picker needs: reading contacts, and calling them from the list. */
    public static final String[] CONTACT_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE};
    private static final String KEY_NOTIFY_PROMPT_DISABLED = "notify_prompt_disabled";

    /** The stored emergency contacts that are still valid, in their order. */
    public static List<Uri> getEmergencyContacts(Context context) {
        String stored = "";
        try {
            stored = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("emergency_contacts", "");
        } catch (ClassCastException e) {
            // The contacts stored as a string set.
            stored = TextUtils.join("|", PreferenceManager.getDefaultSharedPreferences(context)
                    .getStringSet("emergency_contacts", Collections.emptySet()));
        }
        return EmergencyContactsPreference.deserializeAndFilter(
                "emergency_contacts", context, stored);
    }

    public static boolean hasEmergencyContacts(Context context) {
        return !getEmergencyContacts(context).isEmpty();
    }

    public static boolean isLastEmergencyContact(Context context) {
        return getEmergencyContacts(context).size() == 1;
    }

    /** Over the keyguard the contacts are shown, not edited. */
    public static boolean isEditLocked(Context context) {
        KeyguardManager keyguardManager =
                context.getSystemService(KeyguardManager.class);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /** Only the device owner keeps the emergency contacts. */
    public static boolean isReadOnlyMode(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        return userManager != null && !userManager.isSystemUser();
    }

    public static boolean isEditAllowed(Context context) {
        return !isEditLocked(context) && !isReadOnlyMode(context);
    }

    public static boolean isAddContactDisabled(Context context) {
        return !isEditAllowed(context);
    }

    public static void onEditStarted(Context context) {
        MetricsLogger.action(context,
                MetricsProto.MetricsEvent.ACTION_EDIT_EMERGENCY_INFO);
    }

    /** The offer to notify a new contact by SMS is dropped once SMS can no longer be granted. */
    public static boolean isNotifyPromptDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_NOTIFY_PROMPT_DISABLED, false);
    }

    /** After the SEND_SMS request: denied for good (the system asks no more) disables the offer. */
    public static void handleSmsPermissionResult(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED
                && !activity.shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean(KEY_NOTIFY_PROMPT_DISABLED, true).apply();
        }
    }

    /** Tells a newly added emergency contact by SMS. */
    public static void sendNotifySms(Context context, Uri contactUri) {
        String number = EmergencyContactManager.getContact(context, contactUri).getPhoneNumber();
        if (TextUtils.isEmpty(number)) {
            return;
        }
        SmsManager.getDefault().sendTextMessage(number, null,
                context.getString(R.string.notify_sms_text), null, null);
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray array =
                context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** A settings list spans the screen's width: no side padding, scroll bars over the rows. */
    public static void adjustListView(Resources resources,
            ListView listView) {
        listView.setPadding(0, listView.getPaddingTop(), 0, listView.getPaddingBottom());
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    // SOS countdown and SOS screen.
    private static final List<Activity> sSosActivities = new ArrayList<>();
    private static boolean sPowerKeyConsumed = false;

    /** SOS starts unless another SOS screen (countdown or SOS screen) is already shown. */
    public static boolean canStartSos(Activity activity) {
        synchronized (sSosActivities) {
            for (Activity shown : sSosActivities) {
                if (shown != activity && !shown.isFinishing()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A SOS screen is shown: it counts for canStartSos, and the power key may be handled again. */
    public static void registerActivity(Activity activity) {
        synchronized (sSosActivities) {
            if (!sSosActivities.contains(activity)) {
                sSosActivities.add(activity);
            }
        }
        sPowerKeyConsumed = false;
    }

    public static void unregisterActivity(Activity activity) {
        synchronized (sSosActivities) {
            sSosActivities.remove(activity);
        }
    }

    /** Whether the power key was handled already on this SOS screen. */
    public static boolean isPowerKeyConsumed(Activity activity) {
        return sPowerKeyConsumed;
    }

    /** The power key the SOS screen swallows does its usual job once: it locks the device. */
    public static void handlePowerKey(Activity activity) {
        sPowerKeyConsumed = true;
        WindowManagerEx.lockNow(null);
    }

    /** The SOS SMS needs to send SMS and to know the location. */
    public static boolean hasEmergencyPermissions(Context context) {
        for (String permission : SOS_SMS_PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasSmsPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The SOS SMS and its information belong to the device owner. */
    public static boolean isSosFeatureAvailable(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        return userManager != null && userManager.isSystemUser();
    }

    /** 0: the device has a secure lock, so leaving SOS locks it again; 1: nothing to do. */
    public static int getSosExitState(Context context) {
        KeyguardManager keyguardManager =
                context.getSystemService(KeyguardManager.class);
        return keyguardManager != null && keyguardManager.isDeviceSecure() ? 0 : 1;
    }

    public static void handleSosExit(Activity activity) {
        WindowManagerEx.lockNow(null);
    }

    public static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    public static boolean isUserUnlocked(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        return userManager != null && userManager.isUserUnlocked();
    }

    /** A wide screen lays the SOS shortcuts out in columns. */
    public static boolean supportsColumnLayout(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    public static boolean isEmergencyCallActive(Context context) {
        TelecomManager telecomManager =
                context.getSystemService(TelecomManager.class);
        return telecomManager != null && telecomManager.isInEmergencyCall();
    }
}
