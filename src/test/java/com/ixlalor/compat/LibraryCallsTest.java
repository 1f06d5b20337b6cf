/*
 * Checks that feature lookups follow the comma-separated feature numbers in a system property,
 * whether or not a wrapper version is set, and that the two product modes follow that list
 * together with the carrier property. The third test shows that navigation mode 2 in Secure
 * settings makes the activity's window lay out under a transparent navigation bar, and that mode 0
 * undoes this and restores the default bar colour. Each test sets its properties before calling
 * the code, because the checks read them at call time.
 */
package com.ixlalor.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;

import com.android.emergency.R;
import com.android.emergency.util.OPUtils;
import com.android.settingslib.utils.ProductUtils;
import com.ixlalor.common.ReflectUtil;
import com.ixlalor.compat.util.OpFeaturesNative;
import com.ixlalor.emergency.util.OPGestureButtonChangeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** The compat and feature calls the screens make. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    /**
     * Holds feature numbers separated by commas; in the OpFeatures stub, 101 is
     * OP_FEATURE_GOOGLE_COMM_SUIT and 102 is OP_FEATURE_SKU_GLOBAL.
     */
    private static final String FEATURES = "persist.sys.op.features";

    @Test
    public void featuresFollowTheDeviceOnWrapperAndReflectionPaths() {
        // The same checks run twice, once with a non-empty wrapper version and once with an empty
        // one, so both lookups must give the same answers.
        for (String wrapper : new String[] {"10.14.0", ""}) {
            ShadowSystemProperties.override("ro.ixlalor.wrapper.version", wrapper);
            ShadowSystemProperties.override(FEATURES, "");
            assertFalse(OpFeaturesNative.isSupport("OP_FEATURE_GOOGLE_COMM_SUIT"));
            // hasOnePlusDialer gives the opposite of the GOOGLE_COMM_SUIT check: true here with no
            // features, false at the later assert once 101 is listed.
            assertTrue(OPUtils.hasOnePlusDialer(null));
            // The stub pads the list to ",101,102," and matches ",101,", so only whole entries
            // count and "10" would not match "101".
            ShadowSystemProperties.override(FEATURES, "101,102");
            assertTrue(OpFeaturesNative.isSupport("OP_FEATURE_GOOGLE_COMM_SUIT"));
            assertTrue(OpFeaturesNative.isSupport("OP_FEATURE_SKU_GLOBAL"));
            assertFalse(OPUtils.hasOnePlusDialer(null));
            assertFalse(OpFeaturesNative.isSupport("OP_FEATURE_UNKNOWN"));
        }
        // After the loop the property still holds "101,102" from the last pass, so the reflection
        // check sees SKU_GLOBAL.
        assertTrue(ReflectUtil.isFeatureSupported("OP_FEATURE_SKU_GLOBAL"));
        assertFalse(ReflectUtil.isFeatureSupported("OP_FEATURE_UNKNOWN"));
    }

    @Test
    public void productModes() {
        // Both modes are off before this test sets either property.
        assertFalse(ProductUtils.isUsvMode());
        assertFalse(ProductUtils.isC427Mode());
        // Feature 231 together with carrier "C427" turns both modes on.
        ShadowSystemProperties.override(FEATURES, "231");
        ShadowSystemProperties.override("ro.boot.opcarrier", "C427");
        assertTrue(ProductUtils.isUsvMode());
        assertTrue(ProductUtils.isC427Mode());
    }

    @Test
    public void gestureModeLaysOutUnderTheNavigationBar() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Navigation mode 2 makes getureButtonEnable return true. updateGestureButtonState must
        // then be called before the window changes.
        Settings.Secure.putInt(activity.getContentResolver(), "navigation_mode", 2);
        assertTrue(OPGestureButtonChangeUtils.getureButtonEnable(activity));
        OPGestureButtonChangeUtils.updateGestureButtonState(activity);
        View decor = activity.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());

        // Mode 0 turns gesture handling off. The same decor view then loses the layout flag and
        // gets the default colour resource back.
        Settings.Secure.putInt(activity.getContentResolver(), "navigation_mode", 0);
        assertFalse(OPGestureButtonChangeUtils.getureButtonEnable(activity));
        OPGestureButtonChangeUtils.updateGestureButtonState(activity);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        assertEquals(activity.getColor(R.color.op_control_navigation_bg_color_default),
                activity.getWindow().getNavigationBarColor());
    }
}
