package ly.img.android.pesdk.ui.custom

import androidx.fragment.app.Fragment
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset

/** An integrator's audio category: the gallery sets the listeners, which drive its preview player. */
abstract class CustomAudioFragment : Fragment() {
    /** Takes the chosen asset (null for none) and whether to play it. */
    var audioSelectedListener: ((AudioTrackAsset?, Boolean) -> Unit)? = null
    /**
     * These stay null until the gallery sets them, so a fragment has no player to drive before
     * then.
     */
    var setPlayerStateListener: ((PlayState) -> Unit)? = null
    var getPlayerStateListener: (() -> PlayState)? = null

    var requestPauseListener: (() -> Unit)? = null

    abstract fun onAudioPanelClosed()

    abstract fun onReleaseSelectionRequested()

    abstract fun onPauseRequested()

    enum class PlayState { PLAY, PAUSED, STOPPED }
}
