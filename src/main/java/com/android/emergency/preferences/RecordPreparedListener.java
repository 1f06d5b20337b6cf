package com.android.emergency.preferences;

import android.media.MediaPlayer;

/**
 * The SOS recording is ready: playback starts and the icon turns to pause.
 */
public class RecordPreparedListener implements MediaPlayer.OnPreparedListener {
    private final PreviewRecordPreference preference;

    public RecordPreparedListener(PreviewRecordPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        preference.playing = true;
        preference.updateRecordIcon();
    }
}
