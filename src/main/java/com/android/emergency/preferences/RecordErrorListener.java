package com.android.emergency.preferences;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * The player failed: the preview counts as stopped and the icon turns back to play.
 */
public class RecordErrorListener implements MediaPlayer.OnErrorListener {
    private final PreviewRecordPreference preference;

    public RecordErrorListener(PreviewRecordPreference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("PreviewRecordPreference", "play error " + what + ", " + extra);
        preference.playing = false;
        preference.updateRecordIcon();
        return true;
    }
}
