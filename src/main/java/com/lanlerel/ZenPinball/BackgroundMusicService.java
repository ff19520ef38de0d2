/*
 * Keeps the game's music from playing over other audio. At creation it mutes the game's music
 * through JniLib if music is already active; otherwise it requests lasting focus on the music
 * stream with itself as listener. Any later loss of focus also mutes it.
 */
package com.lanlerel.ZenPinball;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.lanlerel.px.JniLib;
import com.lanlerel.px.PXService;

public class BackgroundMusicService extends PXService implements AudioManager.OnAudioFocusChangeListener {
    private static String TAG = BackgroundMusicService.class.getSimpleName();
    private AudioManager audioManager;

    @Override
    public String getServiceName() {
        return "BackgroundMusicService";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) 
    {
        // audioManager is set only here, so requestAudioFocus and abandonAudioFocus may be called
        // only after onCreate.
        audioManager = (AudioManager) m_Activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isMusicActive())
        {
            Log.d(TAG, "Already playing");
            JniLib.muteMusic();
        }
        else
        {
            Log.d(TAG, "Not playing");
            requestAudioFocus();
        }
    }
    
    public void requestAudioFocus()
    {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void abandonAudioFocus()
    {
        audioManager.abandonAudioFocus(this);        
    }    
    
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "Request focus change: " + focusChange);
        // Focus-loss codes are negative (AUDIOFOCUS_LOSS is -1, the transient losses -2 and -3)
        // and each one mutes; gains are positive and leave the music as it is, so nothing here
        // unmutes.
        if (focusChange < 0)
        {
            JniLib.muteMusic();
        }
    }
};
