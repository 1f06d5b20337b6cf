/*
 * Row with a play/pause icon that previews an SOS recording from the app's assets through one
 * MediaPlayer. startPlayback toggles: while playing it stops; otherwise it resets or creates the
 * player, sets the asset source and prepares asynchronously. The prepared, completion and error
 * listeners receive this preference. stopPlayback and releasePlayer clear playing, and
 * updateRecordIcon shows that flag on the icon found in onBindView.
 */
package com.android.emergency.preferences;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;

import java.io.IOException;

public class PreviewRecordPreference extends Preference {

    MediaPlayer mediaPlayer;
    /**
     * Chooses the pause or play icon and whether startPlayback stops or starts.
     */
    boolean playing;
    private Context context;
    private ImageView recordIcon;

    public PreviewRecordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setLayoutResource(R.layout.preference_item_sos_record);
    }

    /**
     * Needs onBindView to have run first, since recordIcon is assigned there.
     */
    final void updateRecordIcon() {
        Log.d("PreviewRecordPreference", "setRecordIcon");
        if (playing) {
            recordIcon.setImageResource(R.drawable.ic_pause_sos_record);
        } else {
            recordIcon.setImageResource(R.drawable.ic_play_sos_record);
        }
    }

    public final void startPlayback() {
        Log.d("PreviewRecordPreference", "startPlay");
        if(playing){
            stopPlayback();
        } else {
            Log.d("PreviewRecordPreference", "initMediaPlayer");
            try {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                // reset returns a reused player to its idle state so a new data source can be set.
                mediaPlayer.reset();
                String path = EmergencyUtils.getSosRecordPath(context);
                // With no context or no path, no data source is set before preparing.
                if (context != null && path != null) {
                    AssetFileDescriptor afd = context.getAssets().openFd(path);
                    mediaPlayer.setDataSource(afd);
                    afd.close();
                }
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(new RecordPreparedListener(this));
                mediaPlayer.setOnCompletionListener(new RecordCompletionListener(this));
                mediaPlayer.setOnErrorListener(new RecordErrorListener(this));
                // Returns at once; starting playback is left to RecordPreparedListener.
                mediaPlayer.prepareAsync();
            } catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
                Log.d("PreviewRecordPreference", "initMediaPlayer fail,exception");
            }
        }
    }

    public final void stopPlayback() {
        Log.d("PreviewRecordPreference", "stopPlay");
        // Acts only while the player is actually playing; otherwise the flag and icon stay as they
        // are.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ise) {
                Log.d("PreviewRecordPreference", "stopPlay Exception");
            }
            playing = false;
            updateRecordIcon();
        }
    }

    /**
     * After release the next startPlayback creates a new player; the icon is not refreshed here.
     */
    public final void releasePlayer() {
        Log.d("PreviewRecordPreference", "releaseMediaPlayer");
        playing = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onBindView(View view) {
        Log.d("PreviewRecordPreference", "onBindView");
        if (view != null) {
            super.onBindView(view);
            recordIcon = (ImageView) view.findViewById(R.id.play_record);
            updateRecordIcon();
        }
    }
}
