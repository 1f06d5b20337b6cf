/*
 * Stand-in for the vendor framework's android.telephony.HwTelephonyManager (device framework, not in
 * any registry): whether mobile data is on, handed on to the platform's TelephonyManager.
 */
package android.telephony;

public class HwTelephonyManager {
    public static boolean getDataEnabled(TelephonyManager telephonyManager) {
        return telephonyManager != null && telephonyManager.isDataEnabled();
    }
}
