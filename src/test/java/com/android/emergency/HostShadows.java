package com.android.emergency;

import android.app.PendingIntent;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The host's SMS service and geocoder as the tests play them; set for every test in
 * robolectric.properties (one set of shadows, so SmsManager instances are shadowed alike).
 */
public class HostShadows {
    /** Every SMS sent, one part a message, as "number: text" (the stock shadow keeps the last). */
    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        public static final List<String> SENT = new ArrayList<>();

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String to, String center, ArrayList<String> parts,
                ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
            SENT.add(to + ": " + String.join("", parts));
        }

        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            return new ArrayList<>(Collections.singletonList(text));
        }
    }

    /** The geocoder: the addresses it knows for any place (none unless a test sets some). */
    @Implements(Geocoder.class)
    public static class Places {
        public static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return addresses;
        }
    }
}
