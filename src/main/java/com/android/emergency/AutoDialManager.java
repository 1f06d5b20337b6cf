/*
 * Plays the SOS sound asset through a MediaPlayer on the voice-communication usage, as one
 * process-wide instance, and tells the registered AutoDialListener objects when playing starts and
 * ends. startPlayRecord builds and starts the player, then sets playingRecord and announces the
 * start. stopPlayRecord runs from the player's completion callback or from callers; it releases
 * the player and announces the end only after an announced start. stopAutoDial stops playing, then
 * has EmergencyCallManager turn the auto-dialled call into a manual one.
 */
package com.android.emergency;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the SOS recording into an answered auto-dialled call and tells its listeners when the
 * playing starts and ends.
 */
public class AutoDialManager {
    private static final String TAG = "AutoDialManager";
    private static AutoDialManager sInstance;

    /**
     * Copy-on-write, so a listener may add or remove listeners during a callback without breaking
     * the loops below.
     */
    private final List<AutoDialListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean playingRecord = false;

    public static synchronized AutoDialManager getInstance() {
        if (sInstance == null) {
            sInstance = new AutoDialManager();
        }
        return sInstance;
    }

    public void addListener(AutoDialListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AutoDialListener listener) {
        listeners.remove(listener);
    }

    public boolean isPlayingRecord() {
        return playingRecord;
    }

    /** Starts the recording for the call, on the voice-call stream. */
    public void startPlayRecord(SosCall sosCall) {
        Context context = EmergencyCallManager.getReportContext();
        // Without initReporter there is no context to open the asset. While playing, a second call
        // returns here, so it never makes a second player.
        if (context == null || sosCall == null || playingRecord) {
            return;
        }
        Log.d(TAG, "startPlayRecord");
        mediaPlayer = new MediaPlayer();
        try (AssetFileDescriptor afd = context.getAssets().openFd(
                EmergencyUtils.getSosRecordPath(context))) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build());
            mediaPlayer.setDataSource(afd);
            // Reaching the end of the sound goes through stopPlayRecord, which releases the player
            // and announces the end.
            mediaPlayer.setOnCompletionListener(player -> stopPlayRecord());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "startPlayRecord failed: " + e);
            // playingRecord stays false on failure, so no listener hears a start, and a later
            // stopPlayRecord announces no end.
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        playingRecord = true;
        for (AutoDialListener listener : listeners) {
            listener.onStartPlayRecord();
        }
    }

    public void stopPlayRecord() {
        if (mediaPlayer != null) {
            Log.d(TAG, "stopPlayRecord");
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The end is announced once per start: after completion, a following stopAutoDial finds
        // the flag already false.
        if (playingRecord) {
            playingRecord = false;
            for (AutoDialListener listener : listeners) {
                listener.onPlayCompletionOrDisconnected();
            }
        }
    }

    /** Ends auto-dial: the recording stops and the auto-dialled call becomes a manual one. */
    public void stopAutoDial() {
        // Listeners hear the end of playing before the call is switched to manual.
        stopPlayRecord();
        EmergencyCallManager.getInstance().stopAutoDial();
    }
}
