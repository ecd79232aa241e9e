/*
 * Ties an asset id to its audio source; an overlay holds one asset.
 */
package ly.img.android.pesdk.backend.model.config

import ly.img.android.pesdk.backend.decoder.AudioSource

class AudioTrackAsset(val id: String, val audioSource: AudioSource)

class AudioOverlay(val audioTrackAsset: AudioTrackAsset)
