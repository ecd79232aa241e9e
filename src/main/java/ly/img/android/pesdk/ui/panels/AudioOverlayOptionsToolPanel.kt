/*
 * Wires the overlay tool's buttons to shared state: gallery opens the gallery tool, play toggles
 * VideoState, mute toggles TrimSettings, and undo and redo move HistoryState. onMenuChanged
 * refreshes the buttons from that state and keeps the panel's own AudioSourcePlayer in step with
 * video playback. onOverlayAudioChange hands the player the chosen overlay's decoded audio.
 * onUpdateVisibility shows the panel only while its tool is on top, and the slider only while an
 * overlay is set.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.annotation.Keep
import ly.img.android.Feature
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.model.state.UiStateMenu

/** The audio overlay tool: gallery, play with the overlay, mute, undo, redo and the slider. */
class AudioOverlayOptionsToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    private val audioOverlaySettings = stateHandler[AudioOverlaySettings::class]
    private val videoState = stateHandler[VideoState::class]
    private val trimSettings = stateHandler[TrimSettings::class]
    /**
     * Each panel instance has its own player.
     */
    private val overlayPlayer = AudioSourcePlayer(stateHandler)

    private lateinit var panelView: View
    private lateinit var slider: View
    private lateinit var playButton: Button
    private lateinit var muteButton: Button
    private lateinit var undoButton: View
    private lateinit var redoButton: View

    override fun getLayoutResource() = R.layout.imgly_panel_tool_audio_overlay_options

    /**
     * Overlay and start time can be undone; mute can't, because TrimSettings isn't tracked.
     */
    override fun getHistorySettings() = arrayOf<Class<out Settings<*>>>(AudioOverlaySettings::class.java)

    override fun feature() = Feature.AUDIO

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        this.panelView = panelView
        slider = panelView.findViewById(R.id.slider)
        playButton = panelView.findViewById(R.id.play)
        muteButton = panelView.findViewById(R.id.mute)
        undoButton = panelView.findViewById(R.id.undo)
        redoButton = panelView.findViewById(R.id.redo)
        val historyState = stateHandler[HistoryState::class]
        val menuState = stateHandler[UiStateMenu::class]
        panelView.findViewById<View>(R.id.gallery).setOnClickListener { menuState.openTool(AudioGalleryToolPanel.TOOL_ID) }
        playButton.setOnClickListener {
            // Only the video clock is toggled here; the overlay player is started and paused in
            // onMenuChanged.
            if (videoState.isPlaying) videoState.stopVideoPlayback() else videoState.startVideoPlayback()
        }
        muteButton.setOnClickListener { trimSettings.setMuted(!trimSettings.isMuted()) }
        undoButton.setOnClickListener { historyState.undo() }
        redoButton.setOnClickListener { historyState.redo() }
        // Run once here so the controls show the current state before any event arrives.
        onMenuChanged(historyState)
        onUpdateVisibility(menuState)
    }

    fun onMenuChanged(historyState: HistoryState) {
        undoButton.isEnabled = historyState.hasUndo()
        redoButton.isEnabled = historyState.hasRedo()
        playButton.setText(if (videoState.isPlaying) R.string.pause else R.string.play)
        muteButton.setText(if (trimSettings.isMuted()) R.string.unmute else R.string.mute)
        // Stopping the video pauses the player, which keeps its offset.
        if (!videoState.isPlaying) {
            overlayPlayer.pause()
        } else if (!overlayPlayer.isPlaying) {
            // Runs only while the player is idle, so repeated calls don't reseek. For example, a
            // start time of 3000 and a video time of 500 seek to 3500 ms.
            overlayPlayer.seekTo(audioOverlaySettings.startTime + videoState.presentationTimeInMs)
            overlayPlayer.play()
        }
    }

    internal fun onUpdateVisibility(menuState: UiStateMenu) {
        panelView.visibility = if (menuState.currentTool == TOOL_ID) View.VISIBLE else View.GONE
        slider.visibility = if (audioOverlaySettings.audioOverlay != null) View.VISIBLE else View.GONE
    }

    internal fun onOverlayAudioChange() {
        // The setter halts current audio and drops its track; null, when no overlay is set, leaves
        // nothing to play.
        overlayPlayer.audioSource = audioOverlaySettings.audioOverlay?.audioTrackAsset?.audioSource?.createPCMAudioData()
    }

    companion object {
        /**
         * The key of this panel in EditorActivity's PANELS and its entry on the tool stack.
         */
        const val TOOL_ID: String = "imgly_tool_audio_overlay_options"
    }
}
