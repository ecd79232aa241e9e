/*
 * Item list searchable by id; an unknown or null id returns null.
 */
package ly.img.android.pesdk.ui.utils

import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.utils.DataSourceArrayList

class DataSourceIdItemList : DataSourceArrayList<AbstractIdItem>() {
    fun findById(id: String?) = firstOrNull { it.id == id }
}
