/*
 * Reads a WAV file from an AudioSource in the constructor and keeps its channel count, sample rate
 * and 16-bit samples. The parser walks the RIFF chunks after the header, takes format fields from
 * "fmt " and samples from "data", and skips every other chunk.
 */
package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.decoder.AudioSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The 16-bit samples of a WAV source, channels interleaved. */
class PCMAudioData(source: AudioSource) {
    var sampleRate = 0
        private set
    var channels = 0
        private set
    var samples = ShortArray(0)
        private set

    init {
        val buffer = ByteBuffer.wrap(source.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Skips the 12-byte RIFF header: the "RIFF" tag, the file size and the "WAVE" tag.
        buffer.position(12)
        while (buffer.remaining() >= 8) {
            val chunk = String(ByteArray(4).also { buffer.get(it) }, Charsets.US_ASCII)
            val length = buffer.int
            val start = buffer.position()
            if (chunk == "fmt ") {
                // In a WAV fmt chunk the format tag is at offset 0, the channel count at 2 and the
                // sample rate at 4.
                channels = buffer.getShort(start + 2).toInt()
                sampleRate = buffer.getInt(start + 4)
            } else if (chunk == "data") {
                // asShortBuffer begins at the current position and keeps the little-endian order,
                // so it reads length / 2 samples from the data start.
                samples = ShortArray(length / 2).also { buffer.asShortBuffer().get(it) }
            }
            // RIFF pads odd chunk lengths to even: a chunk of 5 bytes moves the position on by 6.
            buffer.position(start + length + length % 2)
        }
    }

    /**
     * Example: 88200 samples, 2 channels at 44100 Hz give 88200 * 1000 / 2 / 44100 = 1000 ms.
     */
    val durationInMs get() = samples.size * 1000L / channels / sampleRate
}
