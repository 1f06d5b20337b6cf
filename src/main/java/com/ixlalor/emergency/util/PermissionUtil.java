/*
 * Checks the app's required runtime permissions. When any are missing, it shows a dialog that
 * names the missing permission groups and can open the app's system settings page. The has*
 * methods each answer one question for callers and log when their check fails. checkAllPermission
 * collects the missing permissions from the required list, turns them into a readable group list
 * with getPermissionParts, and builds the dialog. isAllGranted reads the arrays passed to a
 * permission-result callback.
 */
package com.ixlalor.emergency.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import com.android.emergency.R;

import java.util.ArrayList;

public class PermissionUtil {
    /**
     * Public list for other classes. The checks in this class read mAllRequirePermissions instead,
     * so editing this array changes none of them.
     */
    public static String[] mRequirePermissions = new String[] {
             Manifest.permission.CALL_PHONE,
             Manifest.permission.READ_PHONE_STATE,
             Manifest.permission.SEND_SMS,
             Manifest.permission.ACCESS_COARSE_LOCATION,
             Manifest.permission.ACCESS_FINE_LOCATION,
             Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    /**
     * The order here sets the order of groups in the dialog text, since getPermissionParts adds
     * each group at its first member.
     */
    private static String[] mAllRequirePermissions = new String[] {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    public static boolean hasPermission(Context context, String permission) {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        return result;
    }

    /**
     * Stops at the first missing permission, so only that one is logged.
     */
    public static boolean hasAllRequirePermissions(Context context) {
        boolean result = true;
        for (String permission : mAllRequirePermissions) {
            if (!hasPermission(context, permission)) {
                result = false;
                Log.i("PermissionUtil", "hasAllRequirePermissions() - permission is not granted: " + permission);
                break;
            }
        }
        return result;
    }

    /**
     * Requires both coarse and fine location; if either is missing, the result is false.
     */
    public static boolean hasLocationPermission(Context context) {
        boolean result = true;
        if (!hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || !hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            result = false;
            Log.i("PermissionUtil", "hasLocationPermission() - Do not have location permission!");
        }
        return result;
    }

    public static boolean hasSMSPermission(Context context) {
        boolean result = true;
        if (!hasPermission(context, Manifest.permission.SEND_SMS)) {
            result = false;
            Log.i("PermissionUtil", "hasLocationPermission() - Do not have sms permission!");
        }
        return result;
    }

    /**
     * Requires both CALL_PHONE and READ_PHONE_STATE.
     */
    public static boolean hasCallPermission(Context context) {
        boolean result = true;
        if (!hasPermission(context, Manifest.permission.CALL_PHONE)
                || !hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            result = false;
            Log.i("PermissionUtil", "hasLocationPermission() - Do not have call permission!");
        }
        return result;
    }

    /**
     * Maps each permission to a localized group label and adds each label once, checking the text
     * built so far. Labels are joined with ", ". Example: CALL_PHONE, SEND_SMS, READ_PHONE_STATE
     * gives the phone label and then the SMS label; the second phone permission is skipped.
     * Permissions outside these groups add nothing.
     */
    public static String getPermissionParts(Context context, String[] checkFailPermission) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < checkFailPermission.length; i++) {
            String permission = checkFailPermission[i];
            if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
                    || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                    || Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                String location = context.getResources().getString(R.string.permission_group_description_location);
                if (!result.toString().contains(location)) {
                    result.append(location);
                    result.append(", ");
                }
            }
            if (Manifest.permission.SEND_SMS.equals(permission)) {
                String sms = context.getResources().getString(R.string.permission_group_description_sms);
                if (!result.toString().contains(sms)) {
                    result.append(sms);
                    result.append(", ");
                }
            }
            if (Manifest.permission.CALL_PHONE.equals(permission)
                    || Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                String phone = context.getResources().getString(R.string.permission_group_description_phone);
                if (!result.toString().contains(phone)) {
                    result.append(phone);
                    result.append(", ");
                }
            }
        }
        // Drops the trailing ", ". If no label was added, the length is 0 and substring throws
        // StringIndexOutOfBoundsException; checkAllPermission avoids this by returning early on an
        // empty list.
        return result.toString().substring(0, result.length() - 2);
    }

    /**
     * Builds a new non-cancelable dialog on each call, and returns without showing anything when
     * every required permission is granted.
     */
    public static void checkAllPermission(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.oneplus_lack_of_permissions_title);
        builder.setCancelable(false);

        String appName = activity.getString(R.string.emergency_rescue);
        ArrayList<String> checkFailPermission = new ArrayList<>();
        for (int i = 0; i < mAllRequirePermissions.length; i++) {
            String permission = mAllRequirePermissions[i];
            if (activity.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                checkFailPermission.add(permission);
            }
        }
        if (checkFailPermission.isEmpty()) {
            return;
        }
        String[] failArray = checkFailPermission.toArray(new String[checkFailPermission.size()]);
        String permissionParts = getPermissionParts(activity, failArray);

        builder.setMessage(activity.getString(R.string.oneplus_lack_of_permissions_content,
                appName,
                permissionParts));
        builder.setNegativeButton(R.string.oneplus_lack_of_permissions_close_button,
                (dialogInterface, i) -> Toast.makeText(activity,
                        R.string.missing_required_permission, Toast.LENGTH_SHORT).show());

        // Opens this app's details page in system settings, and the result comes back to the
        // activity's onActivityResult with request code 0x44D. A failure to start is only printed.
        builder.setPositiveButton(R.string.oneplus_lack_of_permissions_setting_button_text,
                (dialogInterface, i) -> {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivityForResult(intent, 0x44D);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Assumes grantResults is at least as long as permissions; empty arrays count as all granted.
     */
    public static boolean isAllGranted(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionUtil", "isAllGranted() - no permission: " + permissions[i]);
                return false;
            }
        }
        return true;
    }

    public static boolean hasBackLocationPermission(Context context) {
        return true;
    }
}
