package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Holds the gallery's track lists; it stays hidden until a category opens it. */
class DraggableExpandView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Opening an already open view changes nothing.
     */
    fun open() {
        visibility = VISIBLE
    }
}
