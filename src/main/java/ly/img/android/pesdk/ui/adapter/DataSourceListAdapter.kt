/*
 * Binds a list of named items to plain text rows in a RecyclerView. A DataSourceArrayList passed
 * as data reports its changes back, and each change redraws the whole list. A tap first selects
 * the row's item, then hands it to the click listener.
 */
package ly.img.android.pesdk.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.pesdk.utils.DataSourceArrayList

interface DataSourceInterface {
    val name: String
}

/** Shows each item's name in a row, the selected one in blue; a tap selects and dispatches. */
@SuppressLint("NotifyDataSetChanged")
class DataSourceListAdapter : RecyclerView.Adapter<DataSourceListAdapter.Holder>(), DataSourceArrayList.Callback {
    var data: List<DataSourceInterface> = DataSourceArrayList()
        set(value) {
            // Only a DataSourceArrayList reports later changes; changes to any other list aren't
            // noticed.
            field = value
            (value as? DataSourceArrayList<*>)?.addCallback(this)
            notifyDataSetChanged()
        }
    var onItemClickListener: OnItemClickListener<*>? = null
    private var selection: DataSourceInterface? = null

    /**
     * Returns -1 when the item isn't in the list.
     */
    fun getPosition(item: DataSourceInterface?) = data.indexOf(item)

    fun setSelection(item: DataSourceInterface?) {
        selection = item
        notifyDataSetChanged()
    }

    /**
     * An index outside the list throws; the same holds for dispatchOnItemClick(index).
     */
    fun setSelection(index: Int) = setSelection(data[index] as DataSourceInterface?)

    /**
     * The listener is called with a DataSourceInterface, whatever T it was declared with.
     */
    @Suppress("UNCHECKED_CAST")
    fun dispatchOnItemClick(item: DataSourceInterface?) {
        (onItemClickListener as OnItemClickListener<DataSourceInterface>?)?.onItemClick(item)
    }

    fun dispatchOnItemClick(index: Int) = dispatchOnItemClick(data[index] as DataSourceInterface?)

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        setPadding(32, 24, 32, 24)
        setTextColor(Color.WHITE)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = data[position]
        (holder.itemView as TextView).text = item.name
        holder.itemView.setBackgroundColor(if (item == selection) Color.rgb(30, 110, 220) else Color.DKGRAY)
        holder.itemView.setOnClickListener {
            // Selecting first lets a listener that sets another selection have the last word.
            setSelection(item)
            dispatchOnItemClick(item)
        }
    }

    /**
     * Indices are ignored; any change rebinds every row.
     */
    override fun listItemAdded(data: List<*>, index: Int) = notifyDataSetChanged()

    override fun listItemsAdded(data: List<*>, from: Int, to: Int) = notifyDataSetChanged()

    override fun listItemRemoved(data: List<*>, index: Int) = notifyDataSetChanged()

    override fun listItemsRemoved(data: List<*>, from: Int, to: Int) = notifyDataSetChanged()

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    interface OnItemClickListener<T> {
        fun onItemClick(entity: T?)
    }
}
