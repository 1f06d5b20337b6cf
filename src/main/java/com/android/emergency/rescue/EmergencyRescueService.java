/*
 * Runs an emergency sharing service that texts the phone's position to saved emergency contacts
 * and can also flash the torch and play a loud looping help sound. startLocation registers
 * locationListener with LocationUtils and puts up a foreground notification. Each location
 * callback checks permissions, airplane mode, active SIMs and contacts, then sends the message
 * from every active subscription to every contact. Any failed check calls stopLocation and posts
 * an error notification. Start and stop changes reach IStateChange listeners through the
 * main-thread handler, and the notification's stop action comes back through onStartCommand.
 */
package com.android.emergency.rescue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.emergency.EmergencyContactManager;
import com.android.emergency.R;
import com.android.emergency.preferences.EmergencyContactsPreference;
import com.ixlalor.emergency.util.OPNotificationReflex;
import com.ixlalor.emergency.util.OnePlusEmergenceUtil;
import com.ixlalor.emergency.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

public class EmergencyRescueService extends Service {

    private static final String TAG = "EmergencyRescueService";

    /**
     * Channel used by both the foreground sharing notification and the error notification.
     * onCreate creates it, and it must exist before either notification is posted.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "notification_location";

    /**
     * Intent extra key read by onStartCommand. Only the value STOP, which the notification's stop
     * button sets, triggers an action; a missing extra reads as 0 and does nothing.
     */
    private static final String ACTION = "operate";
    private static final int STOP = 1;

    /**
     * True between a successful startLocation and the next stopLocation. It guards both methods so
     * that repeated calls do nothing.
     */
    private boolean locationStart = false;
    /**
     * Live query handle from LocationUtils. It is non-null only while sharing is on and is handed
     * back to stopQuery on stop.
     */
    private LocationHelper.LocationResult locationResult = null;
    /**
     * Listeners told about every start and stop. Bound clients register and unregister them
     * through the binder's service reference.
     */
    private ArrayList<IStateChange> stateChangeArray = new ArrayList<>();

    /**
     * Last position that was actually texted, not the last fix received. It is the anchor for the
     * 500 m resend rule.
     */
    private Location lastLocation = null;

    private SharedPreferences mSharedPreferences;

    /**
     * Music-stream volume saved by setMaxVolume so that restoreVolume can put it back.
     */
    private int mMusicVolume;

    /**
     * Called by LocationUtils for each fix while sharing is on. The address may also carry an
     * error text when no location is given.
     */
    private LocationHelper.LocationChangeListener locationListener = new LocationHelper.LocationChangeListener() {

        @Override
        public void locationChanged(String address, Location location) {
            Log.d(TAG, "locationChanged addr = " + address + ";location = " + location);
            // All three permissions are needed; losing any of them stops sharing with the
            // permission error notification.
            if (PermissionUtil.hasSMSPermission(EmergencyRescueService.this)
                    && PermissionUtil.hasLocationPermission(EmergencyRescueService.this)
                    && PermissionUtil.hasBackLocationPermission(EmergencyRescueService.this)) {
                // Every stop path below calls stopLocation before notificationError. Both
                // notifications use id 1, so stopForeground(true) run afterwards would also remove
                // the error notification.
                if (OnePlusEmergenceUtil.isAirModeOn(EmergencyRescueService.this)) {
                    stopLocation();
                    notificationError(getResources().getText(R.string.share_location_is_stop_by_airmode_on));
                    return;
                }
                // Messages go out through every active subscription, so a device with no SIM
                // cannot share at all.
                List<SubscriptionInfo> subInfoList = SubscriptionManager.from(
                        EmergencyRescueService.this).getActiveSubscriptionInfoList();
                if (subInfoList == null || subInfoList.size() <= 0) {
                    Log.d(TAG, "locationChanged subInfoList = null");
                    stopLocation();
                    notificationError(getResources().getText(R.string.share_location_is_stop_by_no_sim));
                    return;
                }

                // Contact URIs come from the "emergency_contacts" preference, filtered by
                // EmergencyContactsPreference, and are resolved here on every fix.
                final List<Uri> uris = EmergencyContactsPreference
                        .deserializeAndFilter("emergency_contacts",
                                EmergencyRescueService.this,
                                mSharedPreferences.getString("emergency_contacts", ""));
                // Only contacts that resolve and are marked valid contribute a number. If none
                // remain, sharing stops with the no-contacts error.
                List<String> contactNumbers = new ArrayList<>(uris.size());
                if (uris != null && uris.size() > 0) {
                    for (int i = 0; i < uris.size(); i++) {
                        EmergencyContactManager.Contact contact = EmergencyContactManager.getContact(
                                EmergencyRescueService.this, uris.get(i));
                        if (contact != null && contact.isValid) {
                            contactNumbers.add(contact.getPhoneNumber());
                        }
                    }
                }
                if (contactNumbers.size() == 0) {
                    stopLocation();
                    notificationError(getResources().getText(R.string.share_location_is_stop_by_no_contacts));
                    return;
                }

                // A null location paired with a non-empty address means the lookup failed. The
                // address text is then shown as the error reason.
                if (location == null && !TextUtils.isEmpty(address)) {
                    stopLocation();
                    notificationError(address);
                } else {
                    Log.d(TAG, "locationChanged lastLocation = " + lastLocation
                            + ";location = " + location);
                    // Messages are sent again only after moving more than 500 m from the last sent
                    // position. The first fix after startLocation always sends, because
                    // startLocation clears lastLocation. Once one was sent, a fix without a
                    // location is skipped too.
                    if (lastLocation != null && (location == null
                            || !has500Distance(location, lastLocation))) {
                        Log.d(TAG, "locationChanged has same locationChanged");
                        return;
                    }
                    // The anchor moves only when a message is actually sent, so slow drift is
                    // measured against the last sent point rather than the previous fix.
                    lastLocation = location;

                    // The message body picks the first available of address, coordinates or the
                    // generic rescue text, then appends a space and the auto-SMS note.
                    String content = " " + getString(R.string.oneplus_auto_sms);
                    if (!TextUtils.isEmpty(address)) {
                        content = String.format(getString(R.string.rescue_location_sms), address)
                                + content;
                    } else if (location != null) {
                        String coordinates = String.format(getString(R.string.latitude_and_longitude),
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()));

                        content = String.format(getString(R.string.rescue_location_sms), coordinates)
                                + content;
                    } else {
                        content = getString(R.string.rescue_sms) + content;
                    }

                    Log.d(TAG, "locationChanged subInfoList size = " + subInfoList.size());
                    // Every contact gets one message per active subscription. For example, two
                    // SIMs and three contacts give six sends for each fix that passes the distance
                    // check.
                    for (SubscriptionInfo subscriptionInfo : subInfoList) {
                        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(
                                subscriptionInfo.getSubscriptionId());
                        if (smsManager != null) {
                            if (contactNumbers.size() > 0) {
                                for (String num : contactNumbers) {
                                    // divideMessage splits long text into SMS-sized parts, and
                                    // sendMultipartTextMessage sends them as one message, with no
                                    // delivery or sent callbacks.
                                    ArrayList<String> texts = smsManager.divideMessage(content);
                                    smsManager.sendMultipartTextMessage(num, null, texts, null, null);
                                }
                            } else {
                                Log.d(TAG, "locationChanged contactNumbers = " + contactNumbers);
                            }
                        } else {
                            Log.d(TAG, "locationChanged smsManager is null subid = "
                                    + subscriptionInfo.getSubscriptionId());
                        }
                    }
                }

            } else {
                Log.d(TAG, "locationChanged not hasSMSPermission");
                stopLocation();
                notificationError(getResources().getText(R.string.share_location_is_stop_by_no_permission));
            }
        }
    };

    /**
     * Created in onCreate on the main thread, so state callbacks run there. It is set to null in
     * onDestroy, which stops later notifications.
     */
    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out a binder that exposes this service object directly, so callers must run in the
        // same process.
        return new EmergencyRescueBinder(this);
    }

    /**
     * Clears lastLocation so the first fix always sends, then starts repeated updates. If
     * createResult returns null, nothing starts and the state stays off.
     */
    public synchronized void startLocation() {
        if (!locationStart){
            lastLocation = null;
            locationResult = LocationUtils.createResult();
            if (locationResult != null) {
                // Interval of 60000 ms passed to LocationUtils, with setIsOnce(false) for a
                // continuing query instead of a single fix.
                locationResult.setInterval(60000);
                locationResult.setIsOnce(false);
                locationResult.setLocationListener(locationListener);
                LocationUtils.queryLocation(this, locationResult);
                notificationShow();
                locationStart = true;
                notifyStateChange();
            }
        }
    }

    /**
     * Safe to call when already stopped. It cancels the query, removes the foreground notification
     * and informs listeners only when sharing was on.
     */
    public synchronized void stopLocation() {
        Log.d(TAG, "stopLocation locationStart = " + locationStart);
        if (locationStart) {
            LocationUtils.stopQuery(locationResult);
            locationResult = null;
            notificationCancel();
            locationStart = false;
            notifyStateChange();
        }
    }

    public boolean isStartLocation() {
        return locationStart;
    }

    /**
     * The posted task reads locationStart when it runs, not when it is posted, so listeners see
     * the state current at delivery time.
     */
    private void notifyStateChange() {
        if (stateChangeArray != null && mHandler != null) {
            mHandler.post(() -> {
                for (IStateChange state : stateChangeArray) {
                    state.locationOn(locationStart);
                }
            });
        }
    }

    public void addStateChange(IStateChange state) {
        stateChangeArray.add(state);
    }

    public void removeStateChange(IStateChange state) {
        stateChangeArray.remove(state);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Maximum importance, but with badge, lights, vibration and sound all turned off, so the
        // notification is prominent but silent.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getText(R.string.app_label),
                NotificationManager.IMPORTANCE_MAX);
        // Configure the notification channel.
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // LocationUtils is initialised before any startLocation can be called on this instance.
        LocationUtils.init();

        mHandler = new Handler();

        // The camera manager is fetched here once and used by the SOS torch thread for every on
        // and off call.
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // Stop requests arrive from the notification's stop-sharing action built by
            // getStopLocationAction.
            int val = intent.getIntExtra(ACTION, 0);
            if (val == STOP) {
                stopLocation();
            }
        }
        // The service is not recreated after the system kills it, so sharing does not resume on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopLocation();
        // The torch and the sound stop with the service; stopVoice puts the volume back.
        if (isLamp()) {
            stopLamp();
        }
        if (isVoice()) {
            stopVoice();
        }
        // Clearing the handler makes notifyStateChange a no-op from here on.
        mHandler =  null;
        super.onDestroy();
    }

    /**
     * Strictly greater than 500 m, so a move of exactly 500 m does not trigger a new message.
     */
    private boolean has500Distance(Location location, Location sentLocation) {
        double distance = getDistance(location.getLatitude(), location.getLongitude(),
                sentLocation.getLatitude(), sentLocation.getLongitude());
        return distance > 500;
    }

    /**
     * Great-circle distance between two coordinates, rounded to whole metres.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        // Radius in kilometres. The arc in radians times this value gives kilometres, and the code
        // then converts to metres.
        double EARTH_RADIUS = 6371.393;
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1)
                * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Example: 0.005 degrees of latitude at the same longitude gives 8.7266e-5 rad, then 0.556
        // km, then 556 m after rounding, which passes the 500 m check.
        s = Math.round(s * 1000);
        return s;
    }

    /**
     * @param d 角度表示
     * @return 弧度表示
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    private void notificationCancel() {
        stopForeground(true);
    }

    /**
     * Builds the ongoing sharing notification and makes the service foreground with id 1. Tapping
     * it opens EmergencyRescueActivity.
     */
    private void notificationShow() {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);

        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, EmergencyRescueActivity.class), 0);
        builder.setContentIntent(pi);

        builder.setContentText(getText(R.string.stop_share_location_text));

        builder.setSmallIcon(R.drawable.oneplus_notify_ic_location);
        // The stop action sends an intent back to this service rather than to an activity.
        builder.addAction(getStopLocationAction());
        builder.setContentTitle(getResources().getText(R.string.share_location_btn));
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        // OPNotificationReflex calls apply extra status-bar icon, intent, priority and colour
        // settings to the same builder.
        OPNotificationReflex.setShowOnStatusBar(builder, true);
        Intent launchIntent = new Intent(this, EmergencyRescueActivity.class);
        OPNotificationReflex.setIconOnStatusBar(builder, R.drawable.oneplus_notify_ic_location);
        OPNotificationReflex.setIntentOnStatusBar(builder, launchIntent);
        builder.setPriority(Notification.PRIORITY_HIGH);
        OPNotificationReflex.setPriorityOnStatusBar(builder, 50);
        OPNotificationReflex.setBackgroundColorOnStatusBar(builder,
            getResources().getColor(R.color.oneplus_emergency_color, null));
        startForeground(1, builder.build());
    }

    /**
     * Intent targets this service with ACTION set to STOP. PendingIntent.getService delivers it to
     * onStartCommand, which calls stopLocation.
     */
    private Notification.Action getStopLocationAction() {
        Intent deleteIntent = new Intent(this, EmergencyRescueService.class);
        deleteIntent.putExtra(ACTION, STOP);
        return new Notification.Action.Builder(0, getString(R.string.stop_share_location_btn),
                PendingIntent.getService(EmergencyRescueService.this, 0,
                        deleteIntent, 0)).build();
    }

    /**
     * Posted as an ordinary notification, not a foreground one. Auto-cancel removes it when
     * tapped, and the tap opens EmergencyRescueActivity.
     */
    private void notificationError(CharSequence contentText) {
        Log.d(TAG, "notificationError contentText = " + contentText);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(contentText);

        Notification.Builder builder =  new Notification.Builder(this);
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);

        builder.setContentTitle(getResources().getText(R.string.share_location_is_stop));
        builder.setContentText(contentText);
        builder.setSmallIcon(R.mipmap.ic_local_hospital_24dp);
        builder.setStyle(bigTextStyle);

        PendingIntent appIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, EmergencyRescueActivity.class), 0);
        builder.setContentIntent(appIntent);

        builder.setAutoCancel(true);
        NotificationManager nm = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.notify(1, builder.build());
    }

    /**
     * Receives true when sharing starts and false when it stops, on the handler's thread.
     */
    public interface IStateChange {
        void locationOn(boolean locationStart);
    }

    /**
     * Local binder whose getService returns this same service instance.
     */
    public static class EmergencyRescueBinder extends Binder {
        private final EmergencyRescueService service;

        public EmergencyRescueBinder(EmergencyRescueService rescueService) {
            service = rescueService;
        }

        public EmergencyRescueService getService() {
            return service;
        }
    }

    public void setActivityStart() {

    }

    public void setActivityStop() {

    }

    // Flash durations (ms) for the SOS torch pattern.
    private int[] sos = {100, 100, 100, 300, 300, 300, 100, 100, 100};
    /**
     * Camera id used for every torch call by the SOS thread.
     */
    private String mCameraId = "0";
    private CameraManager mCameraManager;
    private SOSLampThread mSOSLampThread = null;

    /**
     * Plays the sos pattern in a loop. Each entry is torch on for that many ms, torch off, then
     * 100 ms; after all nine entries it waits 500 ms. One cycle lasts 1500 + 900 + 500 = 2900 ms.
     */
    private class SOSLampThread extends Thread {
        private volatile boolean isStop = false;

        @Override
        public void run() {
            while (true) {
                for (int i = 0; i < sos.length; i++) {
                    // The stop flag is checked before each flash, after the on-time and after each
                    // off-step. A stop during the on-time still turns the torch off before the
                    // loop exits, so the torch always ends off.
                    if (isStop) {
                        break;
                    }
                    try {
                        mCameraManager.setTorchMode(mCameraId, true);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    if (!isStop) {
                        SystemClock.sleep(sos[i]);
                    }
                    try {
                        mCameraManager.setTorchMode(mCameraId, false);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }

                    if (isStop) {
                        break;
                    }
                    SystemClock.sleep(100);
                }
                if (isStop) {
                    break;
                }
                SystemClock.sleep(500);
            }

        }

        public void stopThread() {
            isStop = true;
        }

    }

    /**
     * Starts a new torch thread and keeps its reference. isLamp reports true for as long as that
     * reference is held.
     */
    public void startLamp() {
        mSOSLampThread = new SOSLampThread();
        mSOSLampThread.start();
    }

    /**
     * Only sets the stop flag; the thread exits on its own after its current sleep, within about
     * half a second.
     */
    public void stopLamp() {
        mSOSLampThread.stopThread();
        mSOSLampThread = null;
    }

    public boolean isLamp() {
        return mSOSLampThread != null;
    }

    private SOSVoiceThread mSOSVoiceThread = null;

    /**
     * Raises the music volume, then plays the help sound in a loop. run returns once playback has
     * begun, while MediaPlayer keeps playing after the thread ends.
     */
    private class SOSVoiceThread extends Thread {
        private MediaPlayer mMediaPlayer;

        private AudioFocusRequest audioFocusRequest = null;

        @Override
        public synchronized void run() {
            setMaxVolume();
            mMediaPlayer = MediaPlayer.create(EmergencyRescueService.this, R.raw.help);
            // Returning true marks the error as handled, after the player has been released and
            // the field cleared so later stop and focus handling skip it.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    Log.e(TAG, "playFindPhoneRing Error occurred while playing audio.");
                    player.stop();
                    player.release();
                    mMediaPlayer = null;
                    return true;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    restoreVolume();
                }
            });
            try {
                // If starting fails, the player is released at once and no sound plays, but the
                // raised volume remains until stopThread calls restoreVolume.
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            } catch (Exception ex) {
                Log.v(TAG, "playFindPhoneRing Using the fallback ringtone");
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        /**
         * Releases the player if it still exists, then always restores the saved volume, mode and
         * audio focus.
         */
        public synchronized void stopThread() {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            restoreVolume();
        }

        /**
         * Order matters: music is paused, focus is requested, the speaker and communication mode
         * are set, and the current volume is saved before it is raised to the maximum.
         */
        private void setMaxVolume() {
            try {
                final AudioManager audioManager = (AudioManager) getSystemService(
                        Context.AUDIO_SERVICE);
                pauseMusic();
                final AudioAttributes playbackAttributes = (new AudioAttributes.Builder()
                        .setInternalLegacyStreamType(AudioManager.STREAM_MUSIC)).build();
                AudioFocusRequest.Builder focusRequestBuilder = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(focusChange -> {
                            // After a player error there is nothing to pause or resume.
                            if (mMediaPlayer == null) {
                                return;
                            }
                            switch (focusChange) {
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                    mMediaPlayer.pause();
                                    break;
                                case AudioManager.AUDIOFOCUS_GAIN:
                                    mMediaPlayer.start();
                                    audioManager.setSpeakerphoneOn(true);
                                    break;
                                default:
                            }
                        })
                        .setAudioAttributes(playbackAttributes);
                audioFocusRequest = focusRequestBuilder.build();
                audioManager.requestAudioFocus(audioFocusRequest);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
                // The saved value is written to the service field so that restoreVolume can put it
                // back after playback.
                mMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        AudioManager.FLAG_PLAY_SOUND);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes back the saved music volume, returns audio mode to normal and gives up the focus
         * request made in setMaxVolume. Errors are only printed.
         */
        private void restoreVolume() {
            try {
                final AudioManager audioManager = (AudioManager) getSystemService(
                        Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicVolume,
                        AudioManager.FLAG_PLAY_SOUND);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new sound thread and keeps its reference. isVoice reports true until stopVoice
     * clears it.
     */
    public void startVoice() {
        mSOSVoiceThread = new SOSVoiceThread();
        mSOSVoiceThread.start();
    }

    public void stopVoice() {
        mSOSVoiceThread.stopThread();
        mSOSVoiceThread = null;
    }

    public boolean isVoice() {
        return mSOSVoiceThread != null;
    }

    /**
     * Broadcasts the music-service pause command so any player listening for this action stops
     * before the help sound starts.
     */
    private void pauseMusic() {
        Intent intent = new Intent();
        intent.setAction("com.android.music.musicservicecommand.pause");
        intent.putExtra("command", "pause");
        sendBroadcast(intent);
    }
}
