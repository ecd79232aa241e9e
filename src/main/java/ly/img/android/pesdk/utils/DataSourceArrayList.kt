/*
 * An ArrayList that reports its own adds and removes to registered callbacks. Adds are reported
 * after the list has changed, with the new indices. Removes are reported twice: once before the
 * items leave, while they can still be read, and once after. The callbacks sit in a copy-on-write
 * list, so a callback can register another while a report is running.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.CopyOnWriteArrayList

/** A list that tells its callbacks of each change; an index out of range gives null. */
open class DataSourceArrayList<T> : ArrayList<T>() {
    /**
     * Each report loops over a snapshot of this list, so a callback added during a loop first
     * hears the next change.
     */
    private val callbacks = CopyOnWriteArrayList<Callback>()

    fun addCallback(callback: Callback) {
        callbacks += callback
    }

    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int): T = if (index in indices) super.get(index) else null as T

    /**
     * After the append the new element's index is size - 1: with 3 items, adding one reports index
     * 3.
     */
    override fun add(element: T) = super.add(element).also { callbacks.forEach { it.listItemAdded(this, size - 1) } }

    override fun addAll(elements: Collection<T>): Boolean {
        // The old size is taken first so callbacks get the half-open range of new items: 2 items
        // plus 3 gives (2, 5). An empty collection gives from == to.
        val from = size
        return super.addAll(elements).also { callbacks.forEach { it.listItemsAdded(this, from, size) } }
    }

    override fun removeAt(index: Int): T {
        // If the index is out of range, super.removeAt throws after these calls have run, and
        // listItemRemoved is not sent.
        callbacks.forEach { it.beforeListItemRemoved(this, index) }
        return super.removeAt(index).also { callbacks.forEach { it.listItemRemoved(this, index) } }
    }

    override fun removeRange(fromIndex: Int, toIndex: Int) {
        callbacks.forEach { it.beforeListItemsRemoved(this, fromIndex, toIndex) }
        super.removeRange(fromIndex, toIndex)
        callbacks.forEach { it.listItemsRemoved(this, fromIndex, toIndex) }
    }

    /** Ranges are half-open: from is in, to is out. */
    interface Callback {
        /**
         * Every method has an empty body, so an implementer overrides only what it needs; this
         * class never sends listInvalid or listItemChanged.
         */
        fun listInvalid(data: List<*>) {}
        fun listItemChanged(data: List<*>, index: Int) {}
        fun listItemAdded(data: List<*>, index: Int) {}
        fun listItemsAdded(data: List<*>, from: Int, to: Int) {}
        fun listItemRemoved(data: List<*>, index: Int) {}
        fun beforeListItemRemoved(data: List<*>, index: Int) {}
        fun beforeListItemsRemoved(data: List<*>, from: Int, to: Int) {}
        fun listItemsRemoved(data: List<*>, from: Int, to: Int) {}
    }
}
