/*
 * Exercises libActivity's music and sound entry points against Robolectric's MediaPlayer shadow.
 * The tests read CLaudioSystem's static mediaPlayer_ and musicStarted_ fields to check which
 * player a call acted on. The music tests follow one player through play, pause, resume and stop,
 * and check when a player is reused. The sound test checks the ids and the -1 returned for a
 * missing file.
 */
package uk.co.rentanix.snowman2014.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import uk.co.rentanix.audio.CLaudioSystem;

@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
	@Before
	public void setUp()
	{
		// The host's stand-in for a media decoder: every source decodes as one second of sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		Launch.app();
	}

	@Test
	public void musicPlaysPausesResumesAndStops()
	{
		// Looping is requested here so that isLooping can be asserted below.
		assertTrue(libActivity.musicPlay("music.ogg", true));
		// Captured once, so later checks prove the calls act on this player and not on a
		// replacement.
		MediaPlayer player = CLaudioSystem.mediaPlayer_;
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		// Nothing is asserted for volume; the call only has to succeed while the track plays.
		libActivity.musicVolume(0.5f);
		libActivity.musicPause();
		assertFalse(player.isPlaying());
		libActivity.musicResume();
		assertTrue(player.isPlaying());
		libActivity.musicStop();
		// The shadow's state is checked because isPlaying alone would not tell a stop from a
		// pause.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void theSameStartedTrackResumesRatherThanReloads()
	{
		assertTrue(libActivity.musicPlay("music.ogg", false));
		MediaPlayer player = CLaudioSystem.mediaPlayer_;
		libActivity.musicPause();
		// Asking again for the paused track resumes the captured player instead of building a new
		// one.
		assertTrue(libActivity.musicPlay("music.ogg", false));
		assertSame(player, CLaudioSystem.mediaPlayer_);
		assertTrue(player.isPlaying());

		libActivity.musicStop();
		// After a stop, the same name gets a new MediaPlayer, so stop ends the reuse.
		assertTrue(libActivity.musicPlay("music.ogg", false));
		assertNotSame(player, CLaudioSystem.mediaPlayer_);
	}

	@Test
	public void aMissingTrackReturnsFalseAndIsLookedForAgain()
	{
		assertTrue(libActivity.musicPlay("music.ogg", false));
		// The failed open also clears musicStarted_, so the earlier track no longer counts as
		// started.
		assertFalse(libActivity.musicPlay("missing.ogg", false));
		assertFalse(CLaudioSystem.musicStarted_);
		// A second request for the missing name is not answered from memory: the failure message
		// must be logged once for each call.
		assertFalse(libActivity.musicPlay("missing.ogg", false));
		assertEquals(2, Launch.messages("rentanix").stream()
				.filter(m -> m.endsWith("failed to open missing.ogg")).count());
	}

	@Test
	public void soundsLoadAndPlayAndAMissingSoundGivesMinusOne()
	{
		int sound = libActivity.soundLoad("music.ogg");
		assertNotEquals(-1, sound);
		// The stream id from soundPlay feeds the per-stream calls; they are only required not to
		// throw.
		int stream = libActivity.soundPlay(sound, 1.0f, 1.0f, false);
		libActivity.soundSetPitch(stream, 1.5f);
		libActivity.soundSetVolume(stream, 0.5f);
		libActivity.soundPause(stream);
		libActivity.soundResume(stream);
		libActivity.soundStop(stream);
		assertEquals(-1, libActivity.soundLoad("missing.ogg"));
	}
}
