/*
 * Runs the SOS text-message loop: it tracks the device location, turns each fix into an SMS for
 * every stored emergency contact, and paces repeat messages with two-minute and ten-minute alarms.
 * Location updates requested in preGetLocation reach handleLocation, which either submits an
 * online lookup task or posts MSG_SEND_LOCATION to the handler, and the send path ends in
 * sendSosSms. The static helpers take the service as an argument and change its package-private
 * fields directly, so the service, handler, listeners and receiver all share one set of flags.
 * Both sending and ready must be true before any message goes out, and sending stops after thirty
 * messages.
 */
package com.android.emergency;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.HwTelephonyManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.emergency.preferences.EmergencyContactsPreference;
import com.android.emergency.settings.SosEmergencyContactSettings;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.view.WindowManagerEx;
import com.huawei.android.widget.ToastEx;
import com.huawei.b.a;
import com.ixlalor.emergency.util.OnePlusEmergenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SosSendSmsService extends Service {
    /**
     * Contact URIs parsed and filtered from preferences in onCreate; the list stays null when the
     * auto-send, SMS or SIM checks fail there.
     */
    List<Uri> contacts;
    /**
     * True only when onCreate found at least one contact; while it is false, hasAvailableSubId
     * returns false, which blocks every send.
     */
    boolean contactsAvailable = false;
    TimeOutReceiver timeOutReceiver;
    /**
     * Futures of the submitted location tasks, kept so that cancelTasks can cancel them; onDestroy
     * sets the list to null after that cancellation.
     */
    List<Future> tasks = null;
    ThreadPoolExecutor executor;
    /**
     * Holds the latest latitude and then longitude as strings, and formatLocation reads indexes 0
     * and 1.
     */
    ArrayList<String> locationParts;
    LocationManager locationManager;
    SosLocationListener locationListener;
    a locationTask;
    SosNetworkCallback fallbackCallback = null;
    /**
     * Link and text built for the next message; clearSendState nulls both after a round, so an
     * older location does not carry over.
     */
    String locationLink = null;
    String locationText = null;
    boolean locationServiceOpened = false;
    /**
     * lastLocation is the newest fix received, while lastSentLocation is the fix attached to the
     * last sent message and is the origin for the 500 m distance check.
     */
    Location lastLocation = null;
    Location lastSentLocation = null;
    /**
     * Subscription used for sending; -1 means none has been chosen, and hasAvailableSubId
     * refreshes it.
     */
    int subId = -1;
    Timer timer = null;
    /**
     * Set after the first message goes out, which switches sendSosSms to the timed, distance-based
     * resend rules; it is cleared again at the 30-message cap.
     */
    boolean firstSmsSent = false;
    boolean ready = false;
    boolean sending = false;
    /**
     * A send goes ahead only while one of these two activities is on top; otherwise the listener
     * is told that SOS exited.
     */
    final static ComponentName numberActivity = new ComponentName("com.android.emergency",
            "com.android.emergency.view.EmergencyNumberActivity");
    final static ComponentName simplifiedInfoActivity = new ComponentName("com.android.emergency",
            "com.android.emergency.view.ViewSimplifiedInfoActivity");
    Handler handler = new SosHandler(this);
    SosStateListener listener;
    /**
     * Counts the sent rounds, and sending stops once the count reaches 30.
     */
    int sentCount = 0;
    private PendingIntent twoMinutesIntent;
    /**
     * Raised through the setters below and lowered to false whenever the matching alarm is
     * cancelled or restarted.
     */
    boolean twoMinutesPassed = false;
    private PendingIntent tenMinutesIntent;
    boolean tenMinutesPassed = false;

    /**
     * Read once when the class loads; when the property is "tw", sendSosSms rebuilds the location
     * link from the maps link resource and the raw coordinates.
     */
    static final boolean isTaiwan = "tw".equals(SystemPropertiesEx.get("hbc.country", ""));

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("SosSendSmsService", "onBind");
        return new SosBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SosSendSmsService", "onCreate enter");
        // Five core threads and up to ten in total, with extra idle threads ending after 20 s and
        // at most five tasks waiting in the queue; beyond that, the default policy makes submit
        // throw RejectedExecutionException.
        executor = new ThreadPoolExecutor(5, 10, 20000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(5));
        tasks = new ArrayList<>();
        // contactsAvailable becomes true only when auto-send is on, SMS is available, the SIM is
        // ready and at least one contact survives filtering; in every other case it stays false.
        if (SosEmergencyContactSettings.isAutoSendSosSmsEnabled(getApplicationContext())
                && EmergencyUtils.isSmsAvailable(getApplicationContext())
                && EmergencyUtils.isSimReady(getApplicationContext())) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String contactStringStr = "";
            try {
                contactStringStr = preferences.getString("emergency_contacts", contactStringStr);
            } catch (ClassCastException cce) {
                // The key may hold the contacts as a string set; they are joined for parsing.
                contactStringStr = TextUtils.join("|",
                        preferences.getStringSet("emergency_contacts", Collections.emptySet()));
            }
            contacts = EmergencyContactsPreference.deserializeAndFilter("emergency_contacts", getApplicationContext(),
                    contactStringStr);
            // With no usable contacts, a FAIL_NOCONTACTS result is reported under event 4118.
            if (contacts == null || contacts.isEmpty()) {
                contactsAvailable = false;
                EmergencyCallManager.initReporter(getApplicationContext());
                EmergencyCallManager.reportEvent(4118,
                        String.format("{SENDRESULT:%s}", "FAIL_NOCONTACTS"));
            } else {
                contactsAvailable = true;
            }
        }
    }

    /**
     * Turns device location off; onDestroy calls it only when locationServiceOpened shows that
     * this service switched location on.
     */
    void closeLocationServiceBackground() {
        Log.i("SosSendSmsService", "closeLocationServiceBackground()");
        Settings.Secure.putInt(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        locationServiceOpened = false;
    }

    // Decides whether an SOS SMS is due for the given location and, if so, sends it to all contacts.
    static void sendSosSms(SosSendSmsService service, Location location) {
        // hasAvailableSubId may pick a new subId and report a failure event; the listener gets
        // status 1 when a subscription exists, 2 when the device is not ready, and 3 otherwise.
        if (service.hasAvailableSubId()) {
            if (service.listener != null) {
                service.listener.updateStatus(1);
            }
        } else if (!EmergencyUtils.isDeviceReady()) {
            if (service.listener != null) {
                service.listener.updateStatus(2);
            }
        } else if (service.listener != null) {
            service.listener.updateStatus(3);
        }
        boolean needSend = false;
        decide:
        {
            // Any of these ends the round: no contacts, not sending or not ready, auto-send off
            // after the first message, or SEND_SMS not granted. With auto-send off, this lets only
            // the first message go out.
            if (service.contacts == null || service.contacts.isEmpty() || !service.sending || !service.ready
                    || (service.firstSmsSent
                    && !SosEmergencyContactSettings.isAutoSendSosSmsEnabled(service.getApplicationContext()))
                    || ContextCompat.checkSelfPermission(service, Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.i("SosSendSmsService", "Doesn't match sending condition, return.");
                break decide;
            }
            if (!EmergencyUtils.isActivityOnTop(service.getApplicationContext(), numberActivity)
                    && !EmergencyUtils.isActivityOnTop(service.getApplicationContext(), simplifiedInfoActivity)) {
                Log.i("SosSendSmsService", "No any SOS Activities is top now. Exit SOS background.");
                if (service.listener != null) {
                    service.listener.onSosExited();
                }
                break decide;
            }
            // Resend pacing after the first message: until the ten-minute flag is set, a new fix
            // is sent only after two minutes have passed and only if it lies at least 500 m from
            // the last sent fix. For example, a fix 300 m away after three minutes is skipped, 600
            // m away after three minutes is sent, and once ten minutes have passed any distance is
            // sent.
            if (service.lastSentLocation != null && location != null) {
                if (service.firstSmsSent) {
                    float[] results = new float[1];
                    Location.distanceBetween(service.lastSentLocation.getLatitude(),
                            service.lastSentLocation.getLongitude(), location.getLatitude(),
                            location.getLongitude(), results);
                    double distance = results[0];
                    if (!service.tenMinutesPassed) {
                        if (distance < 500.0 || !service.twoMinutesPassed) {
                            // Skipping also clears the pending link, text, callback and lookup
                            // task, so the next fix builds fresh ones.
                            service.clearSendState();
                            break decide;
                        }
                    } else if (distance > 500.0) {
                        Log.i("SosSendSmsService",
                                "the time exceed 10 minutes but the distance is greater than 500 m.");
                    }
                }
            } else if (service.lastSentLocation == null && location != null) {
                // No sent message has carried a location yet, so this first fix goes out without
                // the timing checks.
                Log.i("SosSendSmsService", "Got location successfully, send immediately.");
            } else if (service.lastSentLocation != null && location == null) {
                // Without a new fix, a repeat message waits for the ten-minute flag.
                if (service.firstSmsSent && !service.tenMinutesPassed) {
                    Log.i("SosSendSmsService", "the time does not exceed 10 minutes[1].");
                    break decide;
                }
            } else if (service.firstSmsSent && !service.tenMinutesPassed) {
                // Neither fix exists, so the same ten-minute wait applies after the first message.
                Log.i("SosSendSmsService", "the time does not exceed 10 minutes[2].");
                break decide;
            }
            // With no usable subscription, after the first message both alarms restart and the fix
            // becomes the new distance origin, so pacing counts from this failed attempt.
            if (!service.hasAvailableSubId()) {
                if (service.firstSmsSent) {
                    service.startTwoMinutesAlarm();
                    service.startTenMinutesAlarm();
                    if (location != null) {
                        service.lastSentLocation = location;
                    }
                }
                service.clearSendState();
                Log.i("SosSendSmsService", "set available subid failed.");
                break decide;
            }
            needSend = true;
        }
        if (!needSend) {
            return;
        }
        Log.i("SosSendSmsService", "Need to send sos sms, prepare to send.");
        String message;
        // Template choice: a link uses the extended template with both link and text, non-empty
        // text alone uses the plain template, and otherwise the no-location text is used.
        if (service.locationLink != null) {
            // The link is rebuilt as the maps link resource followed by "lat,lng " from the
            // location passed in.
            if (isTaiwan) {
                service.locationLink = service.getApplicationContext().getResources()
                        .getString(R.string.google_maps_link)
                        + location.getLatitude() + "," + location.getLongitude() + " ";
            }
            message = String.format(service.getApplicationContext().getResources()
                    .getString(R.string.sos_sms_content_ext), service.locationLink, service.locationText);
        } else if (service.locationText != null && !service.locationText.isEmpty()) {
            message = String.format(service.getApplicationContext().getResources()
                    .getString(R.string.sos_sms_content), service.locationText);
        } else {
            message = service.getResources().getString(R.string.sos_sms_content_no_location);
        }
        SmsManager smsManager;
        // On multi-SIM devices the manager is bound to the subscription converted from subId;
        // otherwise the default manager is used.
        if (EmergencyUtils.isMultiSim()) {
            smsManager = SmsManager.getSmsManagerForSubscriptionId(EmergencyUtils.toSubscriptionId(service.subId));
        } else {
            smsManager = SmsManager.getDefault();
        }
        // Contacts that do not resolve, or that have an empty number, are skipped without stopping
        // the loop.
        for (Uri uri : service.contacts) {
            EmergencyContact contact = EmergencyCallManager.getEmergencyContact(service.getApplicationContext(), uri);
            if (contact != null) {
                String number = contact.getPhoneNumber();
                ArrayList<String> parts = smsManager.divideMessage(message);
                if (!TextUtils.isEmpty(number) && parts != null && parts.size() > 0) {
                    // Depending on the per-subscription check, the parts go out either as separate
                    // texts with one call each or as a single multipart message.
                    if (EmergencyUtils.shouldSendSeparately(service.getApplicationContext(), service.subId)) {
                        for (int index = 0; index < parts.size(); index++) {
                            smsManager.sendTextMessage(number, null, parts.get(index), null, null);
                        }
                    } else {
                        smsManager.sendMultipartTextMessage(number, null, parts, null, null);
                    }
                }
            }
        }
        // The success toast appears only when auto-send, contact availability, SMS and SIM
        // readiness all still hold at send time, the same conditions onCreate checked.
        if (SosEmergencyContactSettings.isAutoSendSosSmsEnabled(service.getApplicationContext())
                && service.contactsAvailable
                && EmergencyUtils.isSmsAvailable(service.getApplicationContext())
                && EmergencyUtils.isSimReady(service.getApplicationContext())) {
            Log.i("SosSendSmsService", "makeSuccessToast() Sended SOS sms success.");
            Toast toast = Toast.makeText(service, R.string.send_help_sms_success, Toast.LENGTH_SHORT);
            WindowManager.LayoutParams windowParams = ToastEx.getWindowParams(toast);
            windowParams.type = 2101;
            // Show the toast for all users, including on the lock screen.
            new WindowManagerEx.LayoutParamsEx(windowParams)
                    .addPrivateFlags(WindowManagerEx.LayoutParamsEx.getPrivateFlagShowForAllUsers());
            toast.show();
        }
        // With auto-send off, the listener receives onSendCompleted after the single allowed
        // message.
        if (!service.firstSmsSent && !SosEmergencyContactSettings.isAutoSendSosSmsEnabled(service.getApplicationContext())
                && service.listener != null) {
            service.listener.onSendCompleted();
        }
        // The first message stops the 15-second location timer started in preGetLocation.
        if (!service.firstSmsSent) {
            service.cancelTimer();
            service.firstSmsSent = true;
        }
        // Restarting both alarms also lowers twoMinutesPassed and tenMinutesPassed, so each send
        // begins a new two-minute and ten-minute wait.
        service.startTwoMinutesAlarm();
        service.startTenMinutesAlarm();
        service.clearSendState();
        // A send without a fix keeps the previous distance origin.
        if (location != null) {
            service.lastSentLocation = location;
        }
        service.sentCount++;
        // At 30 rounds the loop stops: sending and firstSmsSent are cleared, lookups and location
        // updates are cancelled, both alarms end and the listener is told.
        if (service.sentCount >= 30) {
            Log.i("SosSendSmsService", "more than 30 SMS messages are sent.");
            service.sending = false;
            service.firstSmsSent = false;
            service.cancelTasks();
            service.cancelTwoMinutesAlarm();
            service.cancelTenMinutesAlarm();
            if (service.listener != null) {
                service.listener.onSendLimitReached();
            }
        }
        EmergencyCallManager.initReporter(service.getApplicationContext());
        EmergencyCallManager.reportEvent(4118, String.format("{SENDRESULT:%s}", "SUCCESS"));
    }

    /**
     * sendSosSms returns early until this sets sending.
     */
    static boolean startSending(SosSendSmsService service, boolean start) {
        service.sending = true;
        return true;
    }

    /**
     * Drops the per-round link, text, callback and lookup task; it runs after a send, a time or
     * distance skip, or a subscription failure, so handleLocation creates new objects for the next
     * fix.
     */
    void clearSendState() {
        if (locationLink != null) {
            locationLink = null;
        }
        if (locationText != null) {
            locationText = null;
        }
        if (fallbackCallback != null) {
            fallbackCallback = null;
        }
        if (locationTask != null) {
            locationTask = null;
        }
    }

    /**
     * The null check means registration happens only once, for both timeout actions, and only
     * broadcasters holding the named permission are delivered; onDestroy unregisters the receiver.
     */
    static void registerTimeOutReceiver(SosSendSmsService service) {
        Log.i("SosSendSmsService", "registerTimeOutRecevier");
        if (service.timeOutReceiver == null) {
            service.timeOutReceiver = new TimeOutReceiver(service);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.android.emergency.action.sos.TwoMinutesTimeOut");
            filter.addAction("com.android.emergency.action.sos.TenMinutesTimeOut");
            service.registerReceiver(service.timeOutReceiver, filter,
                    "com.huawei.emergency.permission.SUPP_SOS", null);
        }
    }

    // Stores the new location and resolves it online when a network is available, else falls back directly.
    static void handleLocation(SosSendSmsService service, Location location) {
        // lastLocation is updated even when the fix is null.
        service.lastLocation = location;
        if (location != null) {
            // The part list is reused by clearing and refilling it, so index 0 holds latitude and
            // index 1 longitude when formatLocation runs.
            if (service.locationParts != null) {
                service.locationParts.clear();
            } else {
                service.locationParts = new ArrayList<>();
            }
            service.locationParts.add(String.valueOf(location.getLatitude()));
            service.locationParts.add(String.valueOf(location.getLongitude()));
            // formatLocation reads locationParts, so this call must come after the two adds.
            service.locationText = service.formatLocation();
            Context context = service.getApplicationContext();
            boolean networkAvailable;
            if (context != null) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // The network counts as available on a connected Wi-Fi, or when mobile data is
                // enabled and the mobile network is available; a null context counts as no
                // network.
                if (wifiInfo != null && wifiInfo.isConnected() && wifiInfo.isAvailable()) {
                    networkAvailable = true;
                } else if (HwTelephonyManager.getDataEnabled(
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                        && mobileInfo != null && mobileInfo.isAvailable()) {
                    networkAvailable = true;
                } else {
                    networkAvailable = false;
                }
            } else {
                networkAvailable = false;
            }
            // When the network is available and a.a() returns true, the lookup task runs on the
            // executor and its future is kept for cancelTasks; the callback and task are created
            // only when absent, and clearSendState nulls both. Otherwise the raw fix goes straight
            // to the handler.
            if (networkAvailable && a.a()) {
                if (service.fallbackCallback == null) {
                    service.fallbackCallback = new SosNetworkCallback(service, service.handler, location);
                }
                if (service.locationTask == null) {
                    service.locationTask = new a(service.fallbackCallback, service.getApplicationContext(), location);
                }
                Future future = service.executor.submit(service.locationTask);
                service.tasks.add(future);
            } else {
                Log.i("SosSendSmsService", "Network is not available");
                service.handler.sendMessage(Message.obtain(service.handler, SosHandler.MSG_SEND_LOCATION, location));
            }
        } else {
            // A null fix still posts MSG_SEND_LOCATION, with null as the message object.
            service.handler.sendMessage(Message.obtain(service.handler, SosHandler.MSG_SEND_LOCATION, null));
        }
    }

    /**
     * Switches location mode to high accuracy and records that this service did so, which lets
     * onDestroy switch it back off.
     */
    static void openLocationServiceBackground(SosSendSmsService service) {
        Log.i("SosSendSmsService", "openLocationServiceBackground()");
        Settings.Secure.putInt(service.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        service.locationServiceOpened = true;
    }

    /**
     * Returns false whenever contacts are unavailable. A cached subId is reused while it is valid;
     * otherwise a new one is looked up, and if none is found an airplane-mode or no-SIM failure is
     * reported and the method returns false.
     */
    boolean hasAvailableSubId() {
        if (contactsAvailable) {
            if (subId == -1 || !EmergencyUtils.isSubIdValid(subId)) {
                subId = EmergencyUtils.getAvailableSubId(this);
                if (subId == -1) {
                    if (OnePlusEmergenceUtil.isAirModeOn(this)) {
                        EmergencyCallManager.initReporter(getApplicationContext());
                        EmergencyCallManager.reportEvent(4118,
                                String.format("{SENDRESULT:%s}", "FAIL_AIRPLANEMODE"));
                    } else {
                        EmergencyCallManager.initReporter(getApplicationContext());
                        EmergencyCallManager.reportEvent(4118,
                                String.format("{SENDRESULT:%s}", "FAIL_NOSIMCARD"));
                    }
                    return false;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Raises the flag that lets sendSosSms resend before ten minutes have passed;
     * cancelTwoMinutesAlarm lowers it again.
     */
    static boolean setTwoMinutesPassed(SosSendSmsService service, boolean passed) {
        service.twoMinutesPassed = true;
        return true;
    }

    // Converts the stored latitude and longitude into degrees, minutes and seconds text.
    String formatLocation() {
        double latitude;
        double longitude;
        int latDegrees;
        int latMinutes;
        Double latSeconds;
        int lngDegrees;
        int lngMinutes;
        Double lngSeconds;
        String lngLatLocation;
        try {
            latitude = Double.parseDouble(locationParts.get(0));
            longitude = Double.parseDouble(locationParts.get(1));
            // Absolute values are used here, so the sign only selects the hemisphere template
            // below.
            String deLatitude = Double.toString(Math.abs(latitude));
            String deLongitude = Double.toString(Math.abs(longitude));
            // Each coordinate is split at the decimal point: the integer part gives degrees, the
            // fraction times 60 gives minutes, and that result's fraction times 60 gives seconds.
            // For example, 39.9042 gives 39 degrees, then 0.9042 x 60 = 54.252 gives 54 minutes,
            // and 0.252 x 60 gives about 15.12 seconds.
            String[] deLatPart = deLatitude.split("[.]");
            latDegrees = Integer.parseInt(deLatPart[0]);
            Double deLatDecMinute = Double.parseDouble("0." + deLatPart[1]) * 60.0d;
            deLatPart = deLatDecMinute.toString().split("[.]");
            latMinutes = Integer.parseInt(deLatPart[0]);
            latSeconds = Double.parseDouble("0." + deLatPart[1]) * 60.0d;
            String[] deLngPart = deLongitude.split("[.]");
            lngDegrees = Integer.parseInt(deLngPart[0]);
            Double deLngDecMinute = Double.parseDouble("0." + deLngPart[1]) * 60.0d;
            deLngPart = deLngDecMinute.toString().split("[.]");
            lngMinutes = Integer.parseInt(deLngPart[0]);
            lngSeconds = Double.parseDouble("0." + deLngPart[1]) * 60.0d;
        } catch (NumberFormatException nfe) {
            // Unparsable parts produce an empty location text.
            Log.e("SosSendSmsService", "numberformat exception");
            return "";
        }
        // A coordinate of zero counts as north or east.
        if (latitude >= 0.0d && longitude >= 0.0d) {
            lngLatLocation = getString(R.string.north_east, latDegrees, latMinutes, latSeconds,
                    lngDegrees, lngMinutes, lngSeconds);
        } else if (latitude >= 0.0d && longitude < 0.0d) {
            lngLatLocation = getString(R.string.north_west, latDegrees, latMinutes, latSeconds,
                    lngDegrees, lngMinutes, lngSeconds);
        } else if (latitude < 0.0d && longitude >= 0.0d) {
            lngLatLocation = getString(R.string.south_east, latDegrees, latMinutes, latSeconds,
                    lngDegrees, lngMinutes, lngSeconds);
        } else if (latitude < 0.0d && longitude < 0.0d) {
            lngLatLocation = getString(R.string.south_west, latDegrees, latMinutes, latSeconds,
                    lngDegrees, lngMinutes, lngSeconds);
        } else {
            Log.i("SosSendSmsService", "getLngLatLocation latitude and longitude is illegal.");
            lngLatLocation = "";
        }
        return lngLatLocation;
    }

    /**
     * Raises the flag that allows resends at any distance; cancelTenMinutesAlarm lowers it again.
     */
    static boolean setTenMinutesPassed(SosSendSmsService service, boolean passed) {
        service.tenMinutesPassed = true;
        return true;
    }

    /**
     * Cancels the tracked lookups without interrupting ones already running, stops location
     * updates, and drops the callback and parts; locationTask is left for clearSendState to clear.
     */
    void cancelTasks() {
        for (Future future : tasks) {
            future.cancel(false);
        }
        tasks.clear();
        Log.i("SosSendSmsService", "cancelTask future clear");
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        if (fallbackCallback != null) {
            fallbackCallback = null;
        }
        if (locationParts != null) {
            locationParts = null;
        }
    }

    /**
     * Runs only when location is allowed. It replaces any running timer with one that fires
     * LocationTimerTask every 15 s after an initial 15 s, and asks both the GPS and network
     * providers for every update with no time or distance minimum, all into one listener that is
     * created only once.
     */
    static void preGetLocation(SosSendSmsService service) {
        Log.i("SosSendSmsService", "PreGetLocation( )");
        if (EmergencyCallManager.canGetLocation(service.getApplicationContext())) {
            service.cancelTimer();
            service.timer = new Timer();
            service.timer.schedule(new LocationTimerTask(service), 15000L, 15000L);
            service.locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
            if (service.locationListener == null) {
                service.locationListener = new SosLocationListener(service);
            }
            service.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F,
                    service.locationListener);
            service.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
                    service.locationListener);
        }
    }

    void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Any earlier alarm is cancelled first, which also lowers twoMinutesPassed; the exact wakeup
     * alarm then fires 120000 ms (two minutes) of elapsed realtime later and is broadcast only to
     * this package.
     */
    void startTwoMinutesAlarm() {
        Log.i("SosSendSmsService", "startTwoMinutesAlarm");
        cancelTwoMinutesAlarm();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            Intent intent = new Intent("com.android.emergency.action.sos.TwoMinutesTimeOut");
            intent.setPackage("com.android.emergency");
            // Both alarms use request code 0, but their different actions keep the two
            // PendingIntents distinct.
            twoMinutesIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 120000,
                    twoMinutesIntent);
        }
    }

    /**
     * Lowers the flag even when no alarm was ever set.
     */
    void cancelTwoMinutesAlarm() {
        Log.i("SosSendSmsService", "cancelTwoMinutesAlarm");
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (!(am == null || twoMinutesIntent == null)) {
            am.cancel(twoMinutesIntent);
        }
        twoMinutesPassed = false;
    }

    /**
     * Follows the same pattern as the two-minute alarm, with 600000 ms, which is ten minutes.
     */
    void startTenMinutesAlarm() {
        Log.i("SosSendSmsService", "startTenMinutesAlarm");
        cancelTenMinutesAlarm();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            Intent intent = new Intent("com.android.emergency.action.sos.TenMinutesTimeOut");
            intent.setPackage("com.android.emergency");
            tenMinutesIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 600000,
                    tenMinutesIntent);
        }
    }

    void cancelTenMinutesAlarm() {
        Log.i("SosSendSmsService", "cancelTenMinutesAlarm");
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (!(am == null || tenMinutesIntent == null)) {
            am.cancel(tenMinutesIntent);
        }
        tenMinutesPassed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SosSendSmsService", "destroyed.");
        // Pending handler messages are dropped first, so no queued location message is handled
        // after teardown.
        handler.removeCallbacksAndMessages(null);
        // Location mode is turned off only if this service turned it on.
        if (locationServiceOpened) {
            closeLocationServiceBackground();
        }
        // cancelTasks iterates over tasks, so tasks is set to null only afterwards; shutdownNow
        // then interrupts any task still running.
        cancelTasks();
        tasks = null;
        executor.shutdownNow();
        cancelTimer();
        cancelTwoMinutesAlarm();
        cancelTenMinutesAlarm();
        listener = null;
        Log.i("SosSendSmsService", "unRegisterTimeOutRecevier");
        // The null check keeps unregisterReceiver from running when the receiver was never
        // registered, which would throw IllegalArgumentException.
        if (timeOutReceiver != null) {
            unregisterReceiver(timeOutReceiver);
            timeOutReceiver = null;
        }
    }
}
