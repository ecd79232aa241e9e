// VideoState below is a stand-in for the video renderer, which this module does not hold.
package ly.img.android.pesdk.backend.model.state

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import ly.img.android.pesdk.backend.model.config.AudioOverlay
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * Its saved state is the pair of overlay and start time, which HistoryState snapshots and restores
 * through load.
 */
class AudioOverlaySettings : Settings<Pair<AudioOverlay?, Long>>() {
    var audioOverlay: AudioOverlay? = null
        set(value) {
            field = value
            // Sent as "AudioOverlaySettings.AUDIO_OVERLAY_SELECTED"; outside a restore it also
            // adds one history step.
            changed("AUDIO_OVERLAY_SELECTED")
        }

    /** Where in the overlay's track the video starts, in milliseconds. */
    var startTime = 0L
        set(value) {
            field = value
            changed("START_TIME")
        }

    override fun save() = audioOverlay to startTime

    override fun load(state: Pair<AudioOverlay?, Long>) {
        audioOverlay = state.first
        // Both values go through the setters, so a restore fires both events with isRevert set and
        // adds no step.
        startTime = state.second
    }
}

/**
 * This is not a Settings, so mute changes stay out of undo and redo.
 */
class TrimSettings : StateObservable() {
    private var muted = false

    fun isMuted() = muted

    fun setMuted(muted: Boolean) {
        this.muted = muted
        dispatchEvent("MUTE_STATE")
    }
}

/** While playing, a main-looper clock runs over the clip's length. */
class VideoState : StateObservable() {
    var videoLengthInMs = 2000L
    var presentationTimeInMs = 0L
        private set
    var isPlaying = false
        private set
    private val handler = Handler(Looper.getMainLooper())
    private var lastTick = 0L
    private val tick: Runnable = Runnable {
        val now = SystemClock.uptimeMillis()
        // Adds the real elapsed time rather than the 40 ms delay, so a late tick doesn't slow the
        // clock.
        presentationTimeInMs += now - lastTick
        lastTick = now
        // For example, at 1990 ms a tick 45 ms later reaches 2035, rewinds to 0 and stops
        // playback, then reports time 0.
        if (presentationTimeInMs >= videoLengthInMs) {
            presentationTimeInMs = 0
            stopVideoPlayback()
        } else handler.postDelayed(tick, 40)
        dispatchEvent("PRESENTATION_TIME")
    }

    fun startVideoPlayback() {
        if (isPlaying) return
        isPlaying = true
        // Reset so that time spent stopped isn't counted; the presentation time itself is kept for
        // the next start.
        lastTick = SystemClock.uptimeMillis()
        handler.postDelayed(tick, 40)
        dispatchEvent("VIDEO_START")
    }

    fun stopVideoPlayback() {
        if (!isPlaying) return
        isPlaying = false
        handler.removeCallbacks(tick)
        dispatchEvent("VIDEO_STOP")
    }
}

class EditorShowState : StateObservable() {
    fun onPause() = dispatchEvent("PAUSE")

    fun onResume() = dispatchEvent("RESUME")

    fun onShutdown() = dispatchEvent("SHUTDOWN")
}

/** Undo and redo of the settings that the open panels list in getHistorySettings(). */
class HistoryState : StateObservable() {
    private val tracked = ArrayList<Class<out Settings<*>>>()
    private val steps = ArrayList<Map<Class<out Settings<*>>, Any?>>()
    /**
     * Index of the current step; step 0 is the snapshot taken when tracking began, so it can't be
     * undone.
     */
    private var index = -1

    fun hasUndo() = index > 0

    fun hasRedo() = index < steps.size - 1

    /**
     * Each call saves every tracked model, creating any model not yet made.
     */
    private fun snapshot() = tracked.associateWith { (stateHandler.getStateModel(it) as Settings<*>).save() }

    fun track(types: Array<Class<out Settings<*>>>) {
        tracked += types
        // The first non-empty tracking takes the base snapshot.
        if (steps.isEmpty() && tracked.isNotEmpty()) {
            steps += snapshot()
            index = 0
        }
    }

    internal fun onChanged(settings: Settings<*>) {
        if (settings.javaClass !in tracked) return
        // Drops the redo steps: with steps s0, s1, s2 at index 1, a change gives s0, s1, s3 at
        // index 2.
        steps.subList(index + 1, steps.size).clear()
        steps += snapshot()
        index++
        dispatchEvent("HISTORY_CREATED")
    }

    fun undo() = move(-1, "UNDO")

    fun redo() = move(1, "REDO")

    @Suppress("UNCHECKED_CAST")
    private fun move(by: Int, event: String) {
        // A move out of range, such as undo at index 0, does nothing.
        if (index + by !in steps.indices) return
        // Moves the index, then restores each saved state; restore sets reverting, so this records
        // no new step.
        index += by
        for ((type, state) in steps[index]) (stateHandler.getStateModel(type) as Settings<Any?>).restore(state)
        dispatchEvent(event)
    }
}

class AssetConfig : StateObservable() {
    /**
     * Holds one id map per asset class; a later asset with the same id replaces the earlier one.
     */
    private val maps = HashMap<Class<*>, HashMap<String, Any>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getAssetMap(type: Class<T>) = maps.getOrPut(type) { HashMap() } as Map<String, T>

    fun addAssets(vararg assets: AudioTrackAsset) {
        for (asset in assets) maps.getOrPut(asset.javaClass) { HashMap() }[asset.id] = asset
    }
}
