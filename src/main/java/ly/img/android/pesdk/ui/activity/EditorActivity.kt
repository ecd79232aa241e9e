/*
 * Builds the editor around one StateHandler. It fills the audio category lists and the asset map
 * from raw resources, registers itself, then opens the options tool. Every tool change goes
 * through UiStateMenu, whose TOOL_STACK_CHANGED event reaches onToolStackChanged synchronously
 * through the accessor class at the end, keeping one panel per stack entry. Lifecycle callbacks
 * are forwarded to EditorShowState as PAUSE, RESUME and SHUTDOWN events.
 */
package ly.img.android.pesdk.ui.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.AbstractToolPanel
import ly.img.android.pesdk.ui.panels.AudioGalleryToolPanel
import ly.img.android.pesdk.ui.panels.AudioOverlayOptionsToolPanel
import ly.img.android.pesdk.ui.panels.item.AudioTrackCategoryItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/** The editor: Accept and Cancel above a container with a panel for each tool on the stack. */
class EditorActivity : FragmentActivity() {
    lateinit var stateHandler: StateHandler
        private set
    private lateinit var menuState: UiStateMenu
    private lateinit var container: ViewGroup
    /**
     * Panel i belongs to toolStack[i]; the last panel is on top.
     */
    private val panels = ArrayList<AbstractToolPanel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.imgly_activity_editor)
        stateHandler = StateHandler(this)
        menuState = stateHandler[UiStateMenu::class]
        container = findViewById(R.id.panelContainer)
        // Accept closes the top tool and keeps its changes; Cancel closes it and reverts them.
        findViewById<View>(R.id.accept).setOnClickListener { closeTool(false) }
        findViewById<View>(R.id.cancel).setOnClickListener { closeTool(true) }
        stateHandler[UiConfigAudio::class].audioTrackLists.addAll(listOf(
                category("Tones", R.raw.tone_low, R.raw.tone_high),
                category("Chords", R.raw.chord_major, R.raw.chord_minor)))
        // Must come before openTool, because the synchronous handler reached through registration
        // is what builds the first panel.
        stateHandler.register(this)
        menuState.openTool(AudioOverlayOptionsToolPanel.TOOL_ID)
    }

    private fun category(name: String, vararg tracks: Int) = AudioTrackCategoryItem(name, name, DataSourceIdItemList().apply {
        for (track in tracks) {
            // The resource's entry name becomes the id, such as tone_low, shown as "tone low"; the
            // asset is stored under the same id so AudioTrackItem.getData finds it.
            val id = resources.getResourceEntryName(track)
            stateHandler[AssetConfig::class].addAssets(AudioTrackAsset(id, AudioSource(this@EditorActivity, track)))
            add(AudioTrackItem(id, id.replace('_', ' ')))
        }
    })

    private fun closeTool(revertChanges: Boolean) {
        // The bottom tool is never closed, so with one panel both buttons do nothing.
        if (panels.size > 1) menuState.closeTool(revertChanges)
    }

    internal fun onToolStackChanged() {
        val stack = menuState.toolStack
        // Pops panels past the end of the stack, each exit reverting or not as the last closeTool
        // asked.
        while (panels.size > stack.size) panels.removeAt(panels.size - 1).detach(menuState.revertChanges)
        while (panels.size < stack.size) {
            // Builds the panel for the new entry by its tool id, through its StateHandler
            // constructor; an id missing from PANELS throws.
            val panel = PANELS.getValue(stack[panels.size]).getConstructor(StateHandler::class.java).newInstance(stateHandler)
            panels += panel
            panel.attach(this, container)
        }
        findViewById<View>(R.id.cancel).visibility = if (panels.last().isCancelable()) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        stateHandler[EditorShowState::class].onResume()
    }

    override fun onPause() {
        stateHandler[EditorShowState::class].onPause()
        super.onPause()
    }

    override fun onDestroy() {
        stateHandler[EditorShowState::class].onShutdown()
        super.onDestroy()
    }

    private companion object {
        val PANELS = mapOf(
                AudioOverlayOptionsToolPanel.TOOL_ID to AudioOverlayOptionsToolPanel::class.java,
                AudioGalleryToolPanel.TOOL_ID to AudioGalleryToolPanel::class.java)
    }
}

/**
 * StateHandler finds this class by its name. The event runs onToolStackChanged on the dispatching
 * thread, and the init call does nothing.
 */
class `$EditorActivity_EventAccessor` : EventAccessorInterface {
    override fun getSynchronyCalls() = mapOf("UiStateMenu.TOOL_STACK_CHANGED" to
            EventAccessorInterface.Call { _, reference, _ -> (reference as EditorActivity).onToolStackChanged() })

    override fun getMainThreadCalls() = emptyMap<String, EventAccessorInterface.Call>()

    override fun getWorkerThreadCalls() = emptyMap<String, EventAccessorInterface.Call>()

    override fun getInitCall() = EventAccessorInterface.Call { _, _, _ -> }
}
