/*
 * Streams a PCM clip into an AudioTrack, pacing writes against the clock so about LEAD_MS of audio
 * stays queued. The byte offset position and the flags are shared with the player thread. pause
 * joins that thread, so the offset is settled before seekTo or stop rewrite it, and a paused clip
 * resumes where it left off.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.PCMAudioData
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/** Plays PCM audio through an AudioTrack on a thread of its own; at the end it stops. */
class AudioSourcePlayer(@Suppress("UNUSED_PARAMETER") stateHandler: StateHandler) {
    /** A new source stops the old one. */
    var audioSource: PCMAudioData? = null
        set(value) {
            // Stopping first joins the player thread, so it no longer writes to the track that is
            // released next.
            stop()
            releaseTrack()
            field = value
            // Each 16-bit sample becomes two bytes, low byte first.
            bytes = value?.let { data ->
                ByteBuffer.allocate(data.samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).also { it.asShortBuffer().put(data.samples) }.array()
            }
        }

    @Volatile
    var isPlaying = false
        private set
    @Volatile
    var isStopped = true
        private set
    private var bytes: ByteArray? = null
    private var position = 0
    private var track: AudioTrack? = null
    private var player: Thread? = null
    private var playOnResume = false

    fun play() {
        val data = audioSource ?: return
        val pcm = bytes ?: return
        if (isPlaying) return
        isPlaying = true
        isStopped = false
        val audioTrack = track ?: AudioTrack(AudioManager.STREAM_MUSIC, data.sampleRate,
                if (data.channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, CHUNK, AudioTrack.MODE_STREAM).also { track = it }
        // For example, at 44100 Hz stereo this is 44100 * 2 * 2 / 1000 = 176.4 bytes per
        // millisecond.
        val bytesPerMs = data.sampleRate * data.channels * 2 / 1000.0
        player = thread(name = "AudioSourcePlayer") {
            audioTrack.play()
            // Backdates the clock start by the audio already covered, so a resumed or seeked clip
            // keeps its timeline.
            val startedAt = System.nanoTime() / 1_000_000 - (position / bytesPerMs).toLong()
            while (isPlaying && position < pcm.size) {
                val written = audioTrack.write(pcm, position, minOf(CHUNK, pcm.size - position))
                if (written <= 0) break
                position += written
                // This is how far the written audio runs past the clock beyond the LEAD_MS lead;
                // sleeping that long keeps about that much audio queued.
                val ahead = startedAt + (position / bytesPerMs).toLong() - System.nanoTime() / 1_000_000 - LEAD_MS
                if (ahead > 0) Thread.sleep(ahead)
            }
            audioTrack.pause()
            // Only a clip played to its end rewinds; a pause leaves position where it is for the
            // next play.
            if (position >= pcm.size) {
                isPlaying = false
                position = 0
                isStopped = true
            }
        }
    }

    fun pause() {
        isPlaying = false
        player?.join()
    }

    fun seekTo(timeInMs: Long) {
        val data = audioSource ?: return
        // Converts milliseconds to frames, then frames to bytes, so the offset falls on a frame
        // boundary: 1500 ms at 44100 Hz stereo gives 66150 frames, or 264600 bytes, clamped to the
        // clip's size.
        position = (timeInMs * data.sampleRate / 1000 * data.channels * 2).toInt().coerceIn(0, bytes!!.size)
    }

    fun stop() {
        pause()
        position = 0
        isStopped = true
    }

    fun onAppPause() {
        playOnResume = isPlaying
        pause()
    }

    fun onAppResume() {
        if (playOnResume) play()
    }

    fun onAppStop() {
        stop()
        releaseTrack()
    }

    private fun releaseTrack() {
        track?.release()
        track = null
    }

    private companion object {
        const val CHUNK = 4096
        const val LEAD_MS = 100
    }
}
