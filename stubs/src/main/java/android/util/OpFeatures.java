package android.util;

import android.os.SystemProperties;

/**
 * Stand-in for the vendor framework's feature table (not in android-all). The device's features
 * are the numbers listed, comma separated, in the system property "persist.sys.op.features";
 * none by default.
 */
public class OpFeatures {
    public static final int OP_FEATURE_GOOGLE_COMM_SUIT = 101;
    public static final int OP_FEATURE_SKU_GLOBAL = 102;

    public static boolean isSupport(int[] features) {
        String list = "," + SystemProperties.get("persist.sys.op.features", "").replace(" ", "") + ",";
        for (int feature : features) {
            if (!list.contains("," + feature + ",")) {
                return false;
            }
        }
        return true;
    }
}
