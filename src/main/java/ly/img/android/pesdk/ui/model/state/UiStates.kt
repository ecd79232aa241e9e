package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/** The stack of open tools, by tool id; the last is the current tool. */
class UiStateMenu : StateObservable() {
    val toolStack = ArrayList<String>()

    /** Whether the tool closed last reverts its changes. */
    var revertChanges = false
        /**
         * Set before the pop, so TOOL_STACK_CHANGED handlers read the flag of this close.
         */
        private set

    val currentTool get() = toolStack.lastOrNull()

    fun openTool(toolId: String) {
        toolStack += toolId
        dispatchEvent("TOOL_STACK_CHANGED")
    }

    fun closeTool(revertChanges: Boolean) {
        this.revertChanges = revertChanges
        // The stack must not be empty here; EditorActivity never closes the bottom tool.
        toolStack.removeAt(toolStack.size - 1)
        dispatchEvent("TOOL_STACK_CHANGED")
    }
}

class UiStateAudio : StateObservable() {
    var selectedCategory = 0
    var selectedAudioTrackAsset: AudioTrackAsset? = null
}

class UiConfigAudio : StateObservable() {
    val audioTrackLists = DataSourceIdItemList()
}
