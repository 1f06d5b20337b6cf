/*
 * Requests a set of runtime permissions in stages: non-location permissions first, then foreground
 * location, then background location. When a stage is refused, it falls back to a dialog that
 * leads to app settings. requestPermissions sorts the missing permissions and starts the first
 * stage. The owner must forward every onRequestPermissionsResult call here, because each later
 * stage starts from that callback using two internal request codes and the flags set by
 * requestPermissions. Requests and rationale checks go through the fragment when one was given,
 * otherwise through the activity.
 */
package com.ixlalor.emergency.util;

import android.Manifest;
import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.appcompat.app.AlertDialog;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.android.emergency.R;

import java.util.ArrayList;

public class OPPermissionHelper {
    private Activity mActivity;
    private Fragment mFragment;
    /**
     * Set when coarse or fine location is missing; after the first batch it picks between the
     * location stage and the background stage.
     */
    private boolean needRequestLocation = false;
    private boolean needBackgroundLocation = false;
    /**
     * True once non-location permissions need no more handling: either none were missing or the
     * first batch came back all granted.
     */
    private boolean hasNormalPermission = false;
    private AlertDialog mAlertDialog;
    /**
     * The caller's request code. It is reused for the first batch when no location stage follows,
     * and for the final background-location request.
     */
    private int mOutRequestCode;

    public OPPermissionHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * getActivity returns null when the fragment is not attached, which leaves mActivity null.
     */
    public OPPermissionHelper(Fragment fragment) {
        mActivity = fragment.getActivity();
        mFragment = fragment;
    }

    /**
     * Only permissions not yet granted are considered, and the flags are reset on each call.
     * Example: with CALL_PHONE, ACCESS_FINE_LOCATION and ACCESS_BACKGROUND_LOCATION all missing,
     * the first batch is CALL_PHONE sent with 0x7532, and its result leads on to the location
     * stage. If everything is already granted, nothing is requested and no result arrives.
     */
    public void requestPermissions(String[] permissions, int requestCode) {
        ArrayList<String> lastPermissions = new ArrayList<>();
        needRequestLocation = false;
        needBackgroundLocation = false;
        for (String permission : permissions) {
            if (!PermissionUtil.hasPermission(mActivity, permission)) {
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    needRequestLocation = true;
                } else if (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    needBackgroundLocation = true;
                } else {
                    lastPermissions.add(permission);
                }
            }
        }

        mOutRequestCode = requestCode;
        if (lastPermissions.size() > 0) {
            String[] permissionsArray = lastPermissions.toArray(new String[lastPermissions.size()]);
            hasNormalPermission = false;
            // When no location stage is pending, the caller's own code is used, so the result goes
            // straight back to the caller.
            int firstRequestCode =
                    (needRequestLocation || needBackgroundLocation) ? 0x7532 : requestCode;
            checkRequestPermissions(permissionsArray, firstRequestCode);
        } else if (needRequestLocation) {
            hasNormalPermission = true;
            requestLocationPermission();
        } else if (needBackgroundLocation) {
            hasNormalPermission = true;
            requestBackgroundLocation();
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Returns true when the result belongs to a stage handled here. Code 0x7532 is used only
        // when a location stage is pending, so the else branch means only background location is
        // left. The flow moves on whether or not the batch was granted; the grant is only
        // recorded.
        if (0x7532 == requestCode) {
            // normal permission request.
            if (PermissionUtil.isAllGranted(permissions, grantResults)) {
                hasNormalPermission = true;
            }
            if (needRequestLocation) {
                requestLocationPermission();
            } else {
                requestBackgroundLocation();
            }
            return true;
        } else if (0x7531 == requestCode) {
            // location permission request.
            if (PermissionUtil.isAllGranted(permissions, grantResults)) {
                requestBackgroundLocation();
            } else {
                PermissionUtil.checkAllPermission(mActivity);
            }
            return true;
        } else if (mOutRequestCode == requestCode) {
            if (needBackgroundLocation && !hasNormalPermission) {
                PermissionUtil.checkAllPermission(mActivity);
                return true;
            }
        }
        return false;
    }

    /**
     * Does not request the permission itself. When the system would show a rationale, a
     * confirmation dialog appears on the UI thread, and its positive button makes the request.
     * Otherwise the missing-permissions dialog is shown, and that dialog shows nothing if every
     * required permission is already granted. If the activity lacks window focus when the runnable
     * runs, no dialog appears at all.
     */
    private void requestBackgroundLocation() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity.hasWindowFocus()) {
                            showConfirmDialog();
                        }
                    }
                });
            }
        } else {
            PermissionUtil.checkAllPermission(mActivity);
        }
    }

    private void requestLocationPermission() {
        // 0x7531 routes the result to the foreground-location branch of
        // onRequestPermissionsResult.
        checkRequestPermissions(new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        }, 0x7531);
    }

    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.oneplus_location_permissions_title);
        builder.setCancelable(false);

        String appName = mActivity.getString(R.string.emergency_rescue);
        String message = mActivity.getString(R.string.oneplus_location_permissions_message, appName);
        String allow = mActivity.getString(R.string.oneplus_location_permissions_allow_message);
        builder.setMessage(setTextBold(message, appName, allow));
        builder.setNegativeButton(R.string.oneplus_lack_of_permissions_close_button,
                (dialogInterface, i) -> Toast.makeText(mActivity,
                        R.string.missing_required_permission, Toast.LENGTH_SHORT).show());

        // Requested with the caller's code, so the result reaches the last branch of
        // onRequestPermissionsResult and then the caller.
        builder.setPositiveButton(R.string.oneplus_lack_of_permissions_setting_button_text,
                (dialogInterface, i) -> checkRequestPermissions(
                        new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        mOutRequestCode));
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Clears the reference only when the dialog is showing; a dialog that was already dismissed
     * stays referenced.
     */
    public void releaseDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * The fragment is preferred, so the result is delivered to the fragment's callback. With
     * neither a fragment nor an activity, the call does nothing.
     */
    private void checkRequestPermissions(String[] permissions, int requestCode) {
        if (mFragment != null) {
            mFragment.requestPermissions(permissions, requestCode);
        } else {
            if (mActivity != null) {
                mActivity.requestPermissions(permissions, requestCode);
            }
        }
    }

    private boolean shouldShowRequestPermissionRationale(String permission) {
        if (mFragment != null) {
            return mFragment.shouldShowRequestPermissionRationale(permission);
        } else {
            if (mActivity != null) {
                return mActivity.shouldShowRequestPermissionRationale(permission);
            }
        }
        return false;
    }

    /**
     * Bolds the first occurrence of appName and the first occurrence of allow, but only when both
     * are found; otherwise the text comes back unstyled. Example: message "Let App use location.
     * Tap Allow" with appName "App" and allow "Allow" bolds spans 4–7 and 26–31, with the end
     * index exclusive.
     */
    public SpannableString setTextBold(String message, String appName, String allow) {
        int start = message.indexOf(appName);
        int end = message.indexOf(allow);
        SpannableString spannableString = new SpannableString(message);
        if (start >= 0 && end >= 0) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                    start,
                    start + appName.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                    end,
                    end + allow.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }
}
