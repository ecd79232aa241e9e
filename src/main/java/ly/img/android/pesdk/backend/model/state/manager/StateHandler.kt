/*
 * Keeps one lazily made instance per state model class, plus the objects registered for events,
 * each with the accessor classes found by naming convention. Models dispatch names like
 * "VideoState.VIDEO_START". dispatch runs synchronous handlers on the calling thread, posts
 * main-thread handlers to the main looper and hands worker handlers to ThreadUtils; the deferred
 * ones are skipped for objects unregistered in the meantime. Settings adds history on top: user
 * changes record a step, restores don't.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.utils.ThreadUtils
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

/** Holds one instance of each state model and runs the registered objects' event accessors. */
class StateHandler(val context: Context) {
    private val models = HashMap<Class<*>, StateObservable>()
    private val dispatched = HashSet<String>()
    private val registered = CopyOnWriteArrayList<Pair<Any, List<EventAccessorInterface>>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Needs a no-argument constructor; synchronized so concurrent callers share one instance,
     * which gets this handler before anything can dispatch from it.
     */
    @Synchronized
    fun getStateModel(type: Class<*>): StateObservable = models.getOrPut(type) {
        (type.getDeclaredConstructor().newInstance() as StateObservable).also { it.stateHandler = this }
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T : StateObservable> get(type: KClass<T>): T = getStateModel(type.java) as T

    @Synchronized
    fun hasInitCall(event: String) = event in dispatched

    fun register(obj: Any) {
        // Walks the class and its superclasses. For AudioOverlayOptionsToolPanel it tries
        // $AudioOverlayOptionsToolPanel_EventAccessor, then $AbstractToolPanel_EventAccessor, each
        // in its own package; missing ones are skipped.
        val accessors = generateSequence<Class<*>>(obj.javaClass) { it.superclass }.mapNotNull {
            try {
                Class.forName("${it.`package`?.name}.\$${it.simpleName}_EventAccessor").newInstance() as EventAccessorInterface
            } catch (e: ClassNotFoundException) {
                null
            }
        }.toList()
        // Registering an object twice gives it each event twice; unregister removes every entry
        // for it.
        registered += obj to accessors
        accessors.forEach { it.initCall.call(this, obj, false) }
    }

    fun unregister(obj: Any) {
        registered.removeAll { it.first === obj }
    }

    fun dispatch(event: String, isRevert: Boolean) {
        synchronized(this) { dispatched += event }
        // Iterates a snapshot of the copy-on-write list, so a handler may register or unregister
        // objects mid-dispatch.
        for ((obj, accessors) in registered) for (accessor in accessors) {
            accessor.synchronyCalls[event]?.call(this, obj, isRevert)
            accessor.mainThreadCalls[event]?.let { mainHandler.post { if (isRegistered(obj)) it.call(this, obj, isRevert) } }
            accessor.workerThreadCalls[event]?.let { ThreadUtils.runAsync { if (isRegistered(obj)) it.call(this, obj, isRevert) } }
        }
    }

    private fun isRegistered(obj: Any) = registered.any { it.first === obj }
}

/** A state model; its events are named after its class, as in "VideoState.VIDEO_START". */
abstract class StateObservable {
    lateinit var stateHandler: StateHandler

    protected fun dispatchEvent(event: String, isRevert: Boolean = false) =
            stateHandler.dispatch("${javaClass.simpleName}.$event", isRevert)
}

/** Settings that the history saves as a state of type T and restores with revert events. */
abstract class Settings<T> : StateObservable() {
    private var reverting = false

    abstract fun save(): T

    protected abstract fun load(state: T)

    fun restore(state: T) {
        reverting = true
        load(state)
        reverting = false
    }

    protected fun changed(event: String) {
        dispatchEvent(event, reverting)
        // Only user changes reach the history; restore sets reverting, so an undo doesn't record
        // itself.
        if (!reverting) stateHandler[HistoryState::class].onChanged(this)
    }
}
