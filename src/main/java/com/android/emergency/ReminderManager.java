package com.android.emergency;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.android.emergency.settings.SosEmergencyContactSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the SOS session the SOS screens share: started by the SOS screen, it tells the registered
 * screens (SimplifiedInfoCallback) the reminder state, the privacy update and the exit.
 */
public class ReminderManager {
    private static final String TAG = "ReminderManager";
    private static ReminderManager sInstance;

    private final List<SimplifiedInfoCallback> callbacks = new CopyOnWriteArrayList<>();
    boolean sosStarted = false;
    boolean sharingLocation = false;
    int reminderState = 0;

    /** The SOS SMS service while bound, and the context that binds it. */
    SosSendSmsService smsService;
    private Context smsContext;

    private final ServiceConnection smsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "SosSendSmsService connected");
            smsService = ((SosBinder) binder).getService();
            smsService.listener = smsListener;
            notifyServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            smsService = null;
        }
    };

    /** Turns the service's sending status into the screens' reminder states. */
    private final SosStateListener smsListener = new SosStateListener() {
        @Override
        public void updateStatus(int status) {
            sharingLocation = status == 1;
            notifyRemindStateChanged(status);
        }

        @Override
        public void onSendCompleted() {
            sharingLocation = false;
            notifyRemindStateChanged(0);
        }

        @Override
        public void onSendLimitReached() {
            sharingLocation = false;
            notifyRemindStateChanged(0);
        }

        @Override
        public void onSosExited() {
            stopSendSosSms();
            notifyExitSosBackground();
        }
    };

    public static synchronized ReminderManager getInstance() {
        if (sInstance == null) {
            sInstance = new ReminderManager();
        }
        return sInstance;
    }

    /** Starts the SOS session. */
    public void startSos(Context context) {
        Log.i(TAG, "startSos");
        sosStarted = true;
        reminderState = 0;
    }

    /** Ends the SOS session: the SOS screens still registered close. */
    public void stopSos(Context context) {
        Log.i(TAG, "stopSos");
        sosStarted = false;
        sharingLocation = false;
        stopSendSosSms();
        notifySosExit();
    }

    /** The SOS screen is gone (it may be recreated, the session goes on). */
    public void onSosUiDestroyed(Context context) {
        Log.i(TAG, "onSosUiDestroyed");
    }

    public void registerCallback(SimplifiedInfoCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(SimplifiedInfoCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isSharingLocation() {
        return sharingLocation;
    }

    /** Starts sending the SOS SMS to the emergency contacts. */
    public void startSendSosSms(Context context) {
        Log.i(TAG, "startSendSosSms");
        if (smsService == null) {
            // Bound once; when it is connected the screens are told and ask again.
            if (smsContext == null) {
                smsContext = context.getApplicationContext();
                smsContext.bindService(new Intent(smsContext, SosSendSmsService.class), smsConnection,
                        Context.BIND_AUTO_CREATE);
            }
            return;
        }
        if (smsService.ready) {
            return;
        }
        SosSendSmsService.startSending(smsService, true);
        smsService.ready = true;
        SosSendSmsService.registerTimeOutReceiver(smsService);
        if (Settings.Secure.getInt(smsContext.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF) {
            SosSendSmsService.openLocationServiceBackground(smsService);
        }
        SosSendSmsService.preGetLocation(smsService);
    }

    /** Stops sending: the service is unbound (and so destroyed). */
    public void stopSendSosSms() {
        if (smsContext != null) {
            smsContext.unbindService(smsConnection);
            smsContext = null;
        }
        smsService = null;
    }

    void notifyServiceConnected() {
        for (SimplifiedInfoCallback callback : callbacks) {
            callback.onSosServiceConnected();
        }
        // The privacy statement of the SOS SMS is asked for when it was never agreed to.
        if (smsContext != null && !SosEmergencyContactSettings
                .isSosPrivacyStatementAgreed(smsContext)) {
            notifyPrivacyStatementUpdate();
        }
    }

    void notifyRemindStateChanged(int state) {
        reminderState = state;
        for (SimplifiedInfoCallback callback : callbacks) {
            callback.onRemindStateChanged(state);
        }
    }

    void notifyPrivacyStatementUpdate() {
        for (SimplifiedInfoCallback callback : callbacks) {
            callback.showPrivacyStatementUpdate();
        }
    }

    void notifySosExit() {
        for (SimplifiedInfoCallback callback : callbacks) {
            callback.onSosExitRequested();
        }
    }

    void notifyExitSosBackground() {
        for (SimplifiedInfoCallback callback : callbacks) {
            callback.onExitSosBackground();
        }
    }
}
