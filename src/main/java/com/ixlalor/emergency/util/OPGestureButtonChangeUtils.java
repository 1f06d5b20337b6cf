/*
 * Adapts a screen to the device's navigation mode, which is read from a secure system setting on
 * every call and never cached. When gesture navigation is active, updateGestureButtonState lets
 * the window draw behind a transparent navigation bar, updateFloatBtn lifts a view above the
 * bottom system inset, and updateNavBar pads the content view by the top inset only. Otherwise the
 * window keeps an opaque bar and the view keeps its base margin. The methods share no state and
 * can be called independently, in any order.
 */
package com.ixlalor.emergency.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.android.emergency.R;
import com.ixlalor.compat.provider.SettingsNative;
import com.ixlalor.compat.view.WindowManagerPolicyConstantsNative;

@Keep
public class OPGestureButtonChangeUtils {
    private static final String TAG = "OPGestureButtonChangeUtils";

    /**
     * Setting or clearing only the LAYOUT_HIDE_NAVIGATION bit with OR and AND-NOT keeps every
     * other system UI flag already on the decor view. The bar colour is switched in step, so the
     * bar is transparent only while content is laid out beneath it.
     */
    public static void updateGestureButtonState(Activity activity) {
        if (activity == null) return;
        boolean enable = getureButtonEnable(activity);
        Window window = activity.getWindow();
        int oldUiVisibility = window.getDecorView().getSystemUiVisibility();
        int newUiVisibility;
        if (enable) {
            newUiVisibility = oldUiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else {
            window.setNavigationBarColor(activity.getColor(R.color.op_control_navigation_bg_color_default));
            newUiVisibility = oldUiVisibility & (~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        window.getDecorView().setSystemUiVisibility(newUiVisibility);
    }

    private static int getStatusbarHeight(Resources res) {
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = res.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * True only when the secure navigation-mode setting equals the gestural constant; a missing
     * setting is read as 0.
     */
    public static boolean getureButtonEnable(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), SettingsNative.SecureNative.NAVIGATION_MODE, 0)
                == WindowManagerPolicyConstantsNative.NAV_BAR_MODE_GESTURAL;
    }

    public static void updateFloatBtn(View view) {
        if (null == view) {
            return;
        }
        // Posting runs the work later on the UI thread. getRootWindowInsets returns null while the
        // view is detached, and the inset then counts as 0.
        view.post(() -> {
            int height = view.getResources()
                    .getDimensionPixelOffset(R.dimen.op_control_margin_screen_bottom2);
            WindowInsets insets = view.getRootWindowInsets();
            int bottom = insets != null ? insets.getSystemWindowInsetBottom() : 0;
            final ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Example: a base margin of 48 px and a 126 px bottom inset give 174 px in gesture
            // mode and 48 px otherwise. The cast needs margin-aware layout params on the view, or
            // it throws ClassCastException.
            params.bottomMargin = getureButtonEnable(view.getContext()) ? (height + bottom) : height;
            view.setLayoutParams(params);
        });
    }

    public static void updateNavBar(Activity activity) {
        if (activity == null) return;

        if (OPGestureButtonChangeUtils.getureButtonEnable(activity.getApplicationContext())) {
            final View contentView = activity.findViewById(android.R.id.content);
            if (null != contentView) {
                // Replaces any earlier listener on the content view. Each inset dispatch sets the
                // top padding to the top system inset and zeroes the left, right and bottom
                // padding. The insets are returned unconsumed, so child views still receive them.
                // The listener is installed only if gesture mode is on at call time, and it is
                // never removed.
                contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @NonNull
                    @Override
                    public WindowInsets onApplyWindowInsets(@NonNull View v, @NonNull WindowInsets insets) {
                        if (null != contentView) {
                            contentView.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                        }
                        return insets;
                    }
                });
            }
        }
    }
}
