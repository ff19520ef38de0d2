/*
 * Checks how BackgroundMusicService handles audio focus once it is added to a launched
 * MainActivity under Robolectric. In one test it asks for music-stream focus and must mute when
 * that focus is lost. In the other, music is already playing, so it must mute at once and ask for
 * no focus. Both tests finish by waiting through Engine.await for a "muteMusic" call.
 */
package com.lanlerel.ZenPinball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.lanlerel.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicServiceTest {
	@Test
	public void asksForMusicFocusAndMutesWhenItIsLost() {
		MainActivity activity = Engine.launch().get();
		activity.addDynamicService(new BackgroundMusicService());
		// The shadow keeps the last focus request, so its stream, duration hint and listener can
		// be checked and the listener called by hand.
		ShadowAudioManager.AudioFocusRequest request =
				shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
		assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
		// Even a transient loss that would allow ducking is expected to end in muteMusic rather
		// than a lower volume.
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		Engine.await("muteMusic");
	}

	@Test
	public void mutesAtOnceWhenOtherMusicPlays() {
		MainActivity activity = Engine.launch().get();
		ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
		// This is set before the service is added, so the service already sees other music when it
		// starts.
		audio.setIsMusicActive(true);
		activity.addDynamicService(new BackgroundMusicService());
		Engine.await("muteMusic");
		// When other music was already active, the service mutes without making any focus request.
		assertNull(audio.getLastAudioFocusRequest());
	}
}
