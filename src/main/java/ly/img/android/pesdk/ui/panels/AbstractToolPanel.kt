/*
 * Runs a tool panel's lifecycle around its hooks. attach inflates the layout into the container,
 * calls preAttach then onAttached, fades the view in, starts history tracking and registers for
 * events. detach plays the exit animation after the delay onBeforeDetach returns, and only when it
 * ends removes the view and unregisters, so events still arrive during the exit animation.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** A tool's panel: while its tool is open, its layout is in the editor and it gets events. */
abstract class AbstractToolPanel(protected val stateHandler: StateHandler) {
    /**
     * Set in attach; reading it earlier throws.
     */
    lateinit var supportFragmentManager: FragmentManager
        private set
    private var panelView: View? = null

    abstract fun getLayoutResource(): Int

    /**
     * Returning null leaves the history untouched.
     */
    abstract fun getHistorySettings(): Array<Class<out Settings<*>>>?

    open fun feature(): Feature? = null

    open fun isCancelable() = false

    open fun preAttach(context: Context?, panelView: View) {}

    open fun onAttached(context: Context, panelView: View) {}

    open fun createShowAnimator(panelView: View): Animator = ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f)

    open fun createExitAnimator(panelView: View): Animator = ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f)

    /** Returns the delay in milliseconds before the exit animation starts. */
    open fun onBeforeDetach(panelView: View, revertChanges: Boolean) = 0

    open fun onDetach() {}

    open fun onDetached() {}

    fun attach(activity: FragmentActivity, container: ViewGroup) {
        supportFragmentManager = activity.supportFragmentManager
        // Inflated without attaching so the container's layout params apply, then added to the
        // container.
        val view = LayoutInflater.from(activity).inflate(getLayoutResource(), container, false)
        panelView = view
        container.addView(view)
        preAttach(activity, view)
        onAttached(activity, view)
        createShowAnimator(view).start()
        // Runs before register, so the history's base snapshot exists when the init calls run.
        getHistorySettings()?.let { stateHandler[HistoryState::class].track(it) }
        stateHandler.register(this)
    }

    fun detach(revertChanges: Boolean) {
        // Does nothing for a panel that was never attached.
        val view = panelView ?: return
        val animator = createExitAnimator(view)
        // For example, returning 200 starts the exit animation 200 ms later.
        animator.startDelay = onBeforeDetach(view, revertChanges).toLong()
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                onDetach()
                (view.parent as ViewGroup).removeView(view)
                onDetached()
                stateHandler.unregister(this@AbstractToolPanel)
            }
        })
        animator.start()
    }
}
