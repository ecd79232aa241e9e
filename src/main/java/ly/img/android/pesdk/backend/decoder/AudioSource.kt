package ly.img.android.pesdk.backend.decoder

import android.content.Context
import androidx.annotation.RawRes
import ly.img.android.pesdk.utils.PCMAudioData

/** Audio from a raw resource: a 16-bit PCM WAV file. */
class AudioSource(private val context: Context, @RawRes private val resourceId: Int) {
    /**
     * Reads the whole resource into memory, and use closes the stream even when reading fails.
     */
    fun readBytes() = context.resources.openRawResource(resourceId).use { it.readBytes() }

    fun createPCMAudioData() = PCMAudioData(this)
}
