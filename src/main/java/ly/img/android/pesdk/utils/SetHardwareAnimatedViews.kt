/*
 * An animator listener that puts the given views on a hardware layer while an animation runs and
 * sets them back to no layer when it ends.
 */
package ly.img.android.pesdk.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class SetHardwareAnimatedViews(private vararg val views: View) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        for (view in views) view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    override fun onAnimationEnd(animation: Animator) {
        // This sets LAYER_TYPE_NONE whatever layer type the views had before the animation.
        for (view in views) view.setLayerType(View.LAYER_TYPE_NONE, null)
    }
}
