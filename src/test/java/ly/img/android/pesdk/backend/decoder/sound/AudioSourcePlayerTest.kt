/*
 * Robolectric tests for the decoded PCM data and for AudioSourcePlayer's state flags. The first
 * test drives the player through play, pause, stop and the app lifecycle calls and checks the
 * flags after each step. The second test starts playback near the end of a track and waits for the
 * player to stop.
 */
package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.audio_composition.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioSourcePlayerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun shippedTrackDecodesAndThePlayerFollowsItsCalls() {
        val data = AudioSource(context, R.raw.tone_low).createPCMAudioData()
        // 32000 samples and 4000 ms mean samples / channels / sampleRate comes to 4 seconds.
        assertEquals(32000, data.samples.size)
        assertEquals(4000L, data.durationInMs)

        val player = AudioSourcePlayer(StateHandler(context))
        player.audioSource = data
        player.play()
        assertTrue(player.isPlaying)
        player.pause()
        assertFalse(player.isPlaying || player.isStopped)
        // A player paused before the app pauses stays paused after the app resumes.
        player.onAppPause()
        player.onAppResume()
        assertFalse(player.isPlaying)
        player.play()
        // A player that was playing when the app paused plays again on resume.
        player.onAppPause()
        assertFalse(player.isPlaying)
        player.onAppResume()
        assertTrue(player.isPlaying)
        player.stop()
        assertTrue(player.isStopped && !player.isPlaying)
        player.onAppStop()
        assertTrue(player.isStopped)
    }

    @Test
    fun playerStopsAtTheEndOfTheTrack() {
        val player = AudioSourcePlayer(StateHandler(context))
        player.audioSource = AudioSource(context, R.raw.tone_high).createPCMAudioData()
        // Playback starts at 3900 ms into the track.
        player.seekTo(3900)
        player.play()
        // The loop waits at most 100 × 20 ms = 2 s; once playback ends, the remaining rounds
        // return at once.
        repeat(100) { if (player.isPlaying) Thread.sleep(20) }
        assertTrue(player.isStopped)
    }
}
