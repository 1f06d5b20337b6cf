package com.android.emergency.preferences;

import android.media.MediaPlayer;

/**
 * The SOS recording has played to its end: the icon turns back to play.
 */
public class RecordCompletionListener implements MediaPlayer.OnCompletionListener {
    private final PreviewRecordPreference preference;

    public RecordCompletionListener(PreviewRecordPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        preference.playing = false;
        preference.updateRecordIcon();
    }
}
