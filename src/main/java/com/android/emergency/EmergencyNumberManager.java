package com.android.emergency;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The emergency numbers the SOS screen offers: the customization setting
 * "customization_emergency_number_list" when set, else the numbers the telephony service knows
 * (loaded by the countdown's NumberListLoader), else 112 and 911. Each number has a location
 * text: the country it serves.
 */
public class EmergencyNumberManager {
    private static final String TAG = "EmergencyNumberManager";
    static final String SETTING_NUMBER_LIST = "customization_emergency_number_list";
    private static final String DEFAULT_NUMBERS = "112,911";
    private static EmergencyNumberManager sInstance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SosShortcutListener> listeners = new CopyOnWriteArrayList<>();
    /** Number to country ISO, from the telephony service. */
    private final Map<String, String> loadedNumbers = new LinkedHashMap<>();
    private String emergencyNumbers = DEFAULT_NUMBERS;

    private EmergencyNumberManager(Context context) {
        this.context = context;
    }

    public static synchronized EmergencyNumberManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EmergencyNumberManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void addListener(SosShortcutListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SosShortcutListener listener) {
        listeners.remove(listener);
    }

    /** Reads the emergency numbers of the telephony service (slow: off the main thread). */
    public void loadNumbers() {
        Map<String, String> numbers = new LinkedHashMap<>();
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        try {
            if (telephonyManager != null) {
                for (List<EmergencyNumber> list : telephonyManager.getEmergencyNumberList().values()) {
                    for (EmergencyNumber number : list) {
                        if (!numbers.containsKey(number.getNumber())) {
                            numbers.put(number.getNumber(), number.getCountryIso());
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "loadNumbers failed: " + e);
        }
        synchronized (loadedNumbers) {
            loadedNumbers.clear();
            loadedNumbers.putAll(numbers);
        }
    }

    /** Reads the numbers again and has the listeners add their buttons. */
    public void refresh() {
        String numbers = Settings.System.getString(context.getContentResolver(), SETTING_NUMBER_LIST);
        if (TextUtils.isEmpty(numbers)) {
            synchronized (loadedNumbers) {
                numbers = loadedNumbers.isEmpty() ? DEFAULT_NUMBERS
                        : TextUtils.join(",", loadedNumbers.keySet());
            }
        }
        emergencyNumbers = numbers;
        Log.d(TAG, "refresh " + emergencyNumbers);
        mainHandler.post(() -> {
            for (SosShortcutListener listener : listeners) {
                listener.addNumberButtons();
            }
        });
    }

    /** The numbers, comma-separated. */
    public String getEmergencyNumbers() {
        return emergencyNumbers;
    }

    /** The country the number serves, or a general text when it is not known. */
    public String getLocation(String number) {
        String iso;
        synchronized (loadedNumbers) {
            iso = loadedNumbers.get(number);
        }
        if (TextUtils.isEmpty(iso)) {
            TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
            iso = telephonyManager != null ? telephonyManager.getNetworkCountryIso() : null;
        }
        if (TextUtils.isEmpty(iso)) {
            return context.getString(R.string.emergency_number_location_default);
        }
        return new Locale("", iso.toUpperCase(Locale.ROOT)).getDisplayCountry();
    }
}
