/*
 * Gallery list entries, each with an id and a display name. A category holds either a track list
 * or a fragment class. A track finds its asset by looking up its id in an asset map, and gets null
 * if the id is absent.
 */
package ly.img.android.pesdk.ui.panels.item

import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.custom.CustomAudioFragment
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

open class AbstractIdItem(val id: String, override val name: String) : DataSourceInterface

class AudioTrackCategoryItem(id: String, name: String, val audioTrackList: DataSourceIdItemList) : AbstractIdItem(id, name)

class AudioTrackItem(id: String, name: String) : AbstractIdItem(id, name) {
    fun <T> getData(assets: Map<String, T>) = assets[id]
}

class CustomAudioTrackCategoryItem(id: String, name: String, val fragmentClass: Class<out CustomAudioFragment>) : AbstractIdItem(id, name)
