/*
 * Runs the audio gallery tool: a category list drives either a track list or a per-category custom
 * fragment in a shared container, and one preview player plays whatever the user picked.
 * onAttached builds both adapters and replays the stored category click, and onItemClick branches
 * on the clicked item's type. The track list and every custom fragment share
 * uiStateAudio.selectedAudioTrackAsset and the single previewPlayer, so each path clears the
 * other's selection before taking over. The video's own sound is muted while the panel is open.
 * onBeforeDetach stops the preview and, unless reverting, writes the chosen asset into the audio
 * overlay, and onDetach then notifies and removes the custom fragments.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import androidx.annotation.Keep
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.config.AudioOverlay
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.custom.CustomAudioFragment
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.model.state.UiStateAudio
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackCategoryItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.panels.item.CustomAudioTrackCategoryItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.ui.widgets.DraggableExpandView
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Listens for item clicks from both adapters and for changes to the category list, so that
 * removing the selected category can move the selection to a neighbour.
 */
open class AudioGalleryToolPanel @Keep constructor(
        stateHandler: StateHandler
) : AbstractToolPanel(stateHandler), DataSourceListAdapter.OnItemClickListener<AbstractIdItem>, DataSourceArrayList.Callback {

    private val uiConfig: UiConfigAudio = stateHandler[UiConfigAudio::class]
    internal val menuState: UiStateMenu = stateHandler[UiStateMenu::class]
    internal val videoState: VideoState = stateHandler[VideoState::class]
    private val assetConfig: AssetConfig = stateHandler[AssetConfig::class]
    internal val trimSettings: TrimSettings = stateHandler[TrimSettings::class]
    private val uiStateAudio: UiStateAudio = stateHandler[UiStateAudio::class]
    internal val audioComposition: AudioOverlaySettings = stateHandler[AudioOverlaySettings::class]

    /**
     * This one player serves both list tracks and custom fragments, and whichever path sets
     * audioSource last owns playback.
     */
    private val previewPlayer = AudioSourcePlayer(stateHandler)

    /**
     * Nullable because the layout may lack this view; when it is null the animations use
     * audioListView and the open() calls are skipped.
     */
    private var expandView: DraggableExpandView? = null
    private lateinit var audioListView: RecyclerView
    private lateinit var categoryListView: RecyclerView
    private lateinit var customAudioContainer: View

    private lateinit var categoryListAdapter: DataSourceListAdapter
    private lateinit var audioListAdapter: DataSourceListAdapter

    /**
     * Returns an empty array, so this panel records no settings in history.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>>? {
        return arrayOf()
    }

    override fun getLayoutResource(): Int = LAYOUT

    final override fun feature(): Feature = Feature.AUDIO

    override fun isCancelable(): Boolean = true

    override fun preAttach(context: Context?, panelView: View) {
        super.preAttach(context, panelView)
        expandView = panelView.findViewById(R.id.expandView)
        audioListView = panelView.findViewById(R.id.songList)
        customAudioContainer = panelView.findViewById(R.id.customAudioContainer)
        // The category list id comes from the core ui resources, not from the audio_composition R
        // imported above.
        categoryListView = panelView.findViewById(ly.img.android.pesdk.ui.R.id.optionList)
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        // Removes any custom fragments still attached from an earlier session, so later tag
        // lookups in onItemClick create fresh instances.
        findAndRemoveAllCustomAudioFragments()

        val audioTrackListConfig = uiConfig.audioTrackLists
        audioTrackListConfig.addCallback(this)

        categoryListAdapter = DataSourceListAdapter()
        categoryListAdapter.data = audioTrackListConfig
        categoryListAdapter.onItemClickListener = this
        categoryListView.adapter = categoryListAdapter

        audioListAdapter = DataSourceListAdapter()
        audioListAdapter.onItemClickListener = this
        audioListView.adapter = audioListAdapter
        // selectedCategory is a position in the category list, and dispatching a click on it runs
        // onItemClick again so the track list or custom fragment comes back as it was left.
        val category = categoryListAdapter.data[uiStateAudio.selectedCategory] as DataSourceInterface?
        categoryListAdapter.dispatchOnItemClick(category)
        categoryListAdapter.setSelection(category)

        // Posted so that it runs after the dispatched click has swapped the track list data, and
        // the stored asset is then found by id.
        if (isAudioTrackSelected()) categoryListView.post {
            val audioList = audioListAdapter.data
            if (audioList is DataSourceIdItemList) {
                audioListAdapter.setSelection(audioList.findById(uiStateAudio.selectedAudioTrackAsset?.id))
            }
        }
        // The video's sound stays muted while previews play; the async block in onBeforeDetach
        // unmutes it.
        trimSettings.setMuted(true)
    }

    override fun createShowAnimator(panelView: View): Animator {
        val animatorSet = AnimatorSet()
        // The track list, or the expand view that holds it, is the view that slides in next to the
        // category list.
        val draggable = expandView ?: audioListView

        // The category list rises by its full height and the track area by half of its own; for
        // example, a 400 px area starts at 200 px.
        val animators = arrayOf<Animator>(
                ObjectAnimator.ofFloat(categoryListView, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(categoryListView, "translationY", categoryListView.height.toFloat(), 0.0f),
                ObjectAnimator.ofFloat(draggable, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(draggable, "translationY", draggable.height / 2f, 0.0f)
        )
        animatorSet.playTogether(*animators)
        animatorSet.addListener(SetHardwareAnimatedViews(categoryListView, draggable))
        animatorSet.duration = 300
        return animatorSet
    }

    /**
     * The whole panel fades out and drops by the track list's height.
     */
    override fun createExitAnimator(panelView: View): Animator {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(panelView, "translationY", 0.0f, audioListView.height.toFloat())
        )
        animatorSet.addListener(SetHardwareAnimatedViews(panelView))
        animatorSet.duration = 300
        return animatorSet
    }

    override fun onBeforeDetach(panelView: View, revertChanges: Boolean): Int {
        // The preview source is cleared and stopped first so that no preview keeps playing after
        // the panel closes.
        previewPlayer.audioSource = null
        previewPlayer.stop()
        // The asset is read before the state is cleared so that the async block below still has
        // it.
        val audioAsset = uiStateAudio.selectedAudioTrackAsset
        uiStateAudio.selectedAudioTrackAsset = null
        // Apply the chosen track off the UI thread
        ThreadUtils.runAsync {
            // The overlay is applied only when the panel closes without reverting and something
            // was selected, and unmuting happens in the same block after it.
            if (!revertChanges && audioAsset != null) {
                audioComposition.audioOverlay = AudioOverlay(audioAsset)
            }
            trimSettings.setMuted(false)
        }
        return super.onBeforeDetach(panelView, revertChanges)
    }

    override fun onDetach() {
        // Fragments are told the panel closed while they are still attached, and only then are
        // they removed.
        dispatchPanelClosedToCustomAudioFragments()
        findAndRemoveAllCustomAudioFragments()

    }

    private fun dispatchPanelClosedToCustomAudioFragments() {
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is CustomAudioFragment) {
                fragment.onAudioPanelClosed()
            }
        }

    }

    /**
     * A transaction is begun only when at least one CustomAudioFragment exists. commitNow runs the
     * removal at once, so a following findFragmentByTag no longer finds the removed fragments.
     */
    private fun findAndRemoveAllCustomAudioFragments() {
        var fragTransaction: FragmentTransaction? = null
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is CustomAudioFragment) {
                fragTransaction = fragTransaction ?: supportFragmentManager.beginTransaction()
                fragTransaction?.remove(fragment)
            }
        }
        fragTransaction?.commitNow()
    }

    /**
     * Branches on the item type: a track category, a custom category, or a single track.
     */
    override fun onItemClick(entity: AbstractIdItem?) {
        if (entity is AudioTrackCategoryItem) {
            findAndHideAllCustomAudioFragments()

            audioListView.visibility = View.VISIBLE
            customAudioContainer.visibility = View.GONE

            val itemPos = categoryListAdapter.getPosition(entity)
            // The category position is stored so that onAttached and the removal callbacks can
            // click it again.
            uiStateAudio.selectedCategory = itemPos
            // Scrolls the list to the top before it gets the new category's tracks.
            audioListView.scrollToPosition(0)
            audioListAdapter.data = entity.audioTrackList

            // Posted so that open() runs after the visibility change has been laid out.
            expandView?.post { expandView?.open() }

        } else if (entity is CustomAudioTrackCategoryItem) {
            findAndHideAllCustomAudioFragments()

            audioListView.visibility = View.GONE
            customAudioContainer.visibility = View.VISIBLE

            val itemPos = categoryListAdapter.getPosition(entity)
            uiStateAudio.selectedCategory = itemPos

            // Each custom category gets one fragment under its own tag, which is reused through
            // show() on later clicks.
            val fragmentTag = CUSTOM_AUDIO_FRAGMENT_TAG + entity.id

            val customAudioFragment = supportFragmentManager.findFragmentByTag(fragmentTag)

            if (customAudioFragment == null) {
                try {
                    // The fragment is built through its no-argument constructor. Any failure is
                    // printed and caught, which leaves the container empty.
                    val fragment = entity.fragmentClass.newInstance()
                    // The fragment reports an asset, or null, and whether to play it. A list
                    // selection first loses the player source, and the list highlight is then
                    // dropped before the fragment's asset becomes the selection. When playTrack is
                    // false and no list track was selected, the player keeps its current source.
                    fragment.audioSelectedListener = { audioAsset, playTrack ->
                        if (isAudioTrackSelected()) {
                            previewPlayer.audioSource = null
                        }

                        if (playTrack) {
                            previewPlayer.audioSource = audioAsset?.audioSource?.createPCMAudioData()
                            if (previewPlayer.audioSource != null) {
                                previewPlayer.play()
                            } else {
                                previewPlayer.stop()
                            }
                        }
                        tryUnselectListItem()
                        uiStateAudio.selectedAudioTrackAsset = audioAsset
                        if (audioAsset != null) {
                            //release all other custom fragments if need to
                            for (localFragment in supportFragmentManager.fragments) {
                                // Only one fragment may hold a selection, so each other fragment
                                // is asked to release its own.
                                if (localFragment is CustomAudioFragment && localFragment !== fragment) {
                                    localFragment.onReleaseSelectionRequested()
                                }
                            }
                        }
                    }

                    // Forwards the fragment's play, pause and stop requests to the player, but
                    // only while a source is set.
                    fragment.setPlayerStateListener = {
                        val sourceExist = previewPlayer.audioSource !== null
                        if (sourceExist) {
                            when (it) {
                                CustomAudioFragment.PlayState.PLAY -> previewPlayer.play()
                                CustomAudioFragment.PlayState.PAUSED -> previewPlayer.pause()
                                CustomAudioFragment.PlayState.STOPPED -> previewPlayer.stop()
                                else -> {
                                }
                            }
                        }
                    }

                    // Maps the player onto PlayState, and with no source set it reports STOPPED.
                    fragment.getPlayerStateListener = {
                        val sourceExist = previewPlayer.audioSource !== null
                        if (sourceExist && previewPlayer.isPlaying)
                            CustomAudioFragment.PlayState.PLAY
                        else if (sourceExist && previewPlayer.isStopped)
                            CustomAudioFragment.PlayState.STOPPED
                        else if (sourceExist)
                            CustomAudioFragment.PlayState.PAUSED
                        else
                            CustomAudioFragment.PlayState.STOPPED
                    }

                    // The fragment calls this to make the others pause. It also clears the list
                    // selection, but it does not touch the player.
                    fragment.requestPauseListener = {
                        tryUnselectListItem()

                        //pause all other custom fragments
                        for (localFragment in supportFragmentManager.fragments) {
                            if (localFragment is CustomAudioFragment && localFragment !== fragment) {
                                localFragment.onPauseRequested()
                            }
                        }
                    }

                    // commitAllowingStateLoss lets the add go through even after the activity
                    // state has been saved.
                    supportFragmentManager
                            .beginTransaction()
                            .add(R.id.customAudioContainer, fragment, fragmentTag)
                            .commitAllowingStateLoss()

                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            } else supportFragmentManager
                    .beginTransaction()
                    .show(customAudioFragment)
                    .commitAllowingStateLoss()

            expandView?.post { expandView?.open() }

        } else if (entity is AudioTrackItem) {

            // Mutes again, since tracks can be picked right after a custom fragment was used.
            trimSettings.setMuted(true)
            // Resolves the list item to its asset through the asset map. The result may be null.
            val activeTrackItem = entity.getData(assetConfig.getAssetMap(AudioTrackAsset::class.java))
            // Clicking the track that is already selected yields null, which toggles the selection
            // off: the player gets no source and play() is not called.
            val audioTrackAsset = if (activeTrackItem != uiStateAudio.selectedAudioTrackAsset)
                activeTrackItem
            else
                null

            // An item that does not resolve clears the selection. A resolved track makes every
            // custom fragment pause and give up its selection.
            if (activeTrackItem == null) {
                tryUnselectListItem()
            } else {
                // pause all custom fragments and release their selection
                for (f in supportFragmentManager.fragments) if (f is CustomAudioFragment) {
                    f.onPauseRequested()
                    f.onReleaseSelectionRequested()
                }
            }

            if (audioTrackAsset == null) tryUnselectListItem()
            uiStateAudio.selectedAudioTrackAsset = audioTrackAsset
            // The asset's source is wrapped in PCMAudioData for the preview player.
            val source = audioTrackAsset?.audioSource?.let { PCMAudioData(it) }

            previewPlayer.audioSource = source
            if (previewPlayer.audioSource != null) {
                previewPlayer.play()
            }
        }
    }

    /**
     * Acts only when a track is selected. The state is cleared at once, while the adapter
     * highlight is cleared in a post after pending list updates.
     */
    private fun tryUnselectListItem() {
        if (isAudioTrackSelected()) {
            uiStateAudio.selectedAudioTrackAsset = null
            audioListView.post { audioListAdapter.setSelection(null) }
        }
    }

    private fun isAudioTrackSelected(): Boolean {
        return uiStateAudio.selectedAudioTrackAsset != null
    }

    override fun onDetached() {}

    /**
     * These handlers pass the editor's pause, resume and shutdown on to the preview player.
     */
    @OnEvent(value = ["EditorShowState.PAUSE"], doInitCall = false)
    fun onAppPause() {
        previewPlayer.onAppPause()
    }

    @OnEvent(value = ["EditorShowState.RESUME"], doInitCall = false)
    fun onAppResume() {
        previewPlayer.onAppResume()
    }

    @OnEvent(value = ["EditorShowState.SHUTDOWN"], doInitCall = false)
    fun onAppStop() {
        previewPlayer.onAppStop()
    }

    /**
     * Same lazy single transaction as the remove helper, but it hides the fragments instead, so
     * they keep their state for a later show().
     */
    private fun findAndHideAllCustomAudioFragments() {
        var fragTransaction: FragmentTransaction? = null
        for (f in supportFragmentManager.fragments) {

            if (f is CustomAudioFragment) {
                fragTransaction = fragTransaction ?: supportFragmentManager.beginTransaction()
                fragTransaction?.hide(f)
            }
        }

        fragTransaction?.commitAllowingStateLoss()
    }


    /**
     * Only removals affect the stored category position, so the other list callbacks do nothing.
     */
    override fun listInvalid(data: List<*>) {}

    override fun listItemChanged(data: List<*>, index: Int) {}

    override fun listItemAdded(data: List<*>, index: Int) {}

    override fun listItemsAdded(data: List<*>, from: Int, to: Int) {}

    /**
     * After 100 ms, a removed item at the selected index causes a click on that same index, which
     * now holds the next category. For example, with categories 0 to 3 selected at 2, removing 2
     * selects the former 3.
     */
    override fun listItemRemoved(data: List<*>, index: Int) {
        audioListView.postDelayed({
            if (uiStateAudio.selectedCategory == index) {
                categoryListAdapter.dispatchOnItemClick(index)
                categoryListAdapter.setSelection(index)
            }
        }, 100)

    }

    override fun beforeListItemRemoved(data: List<*>, index: Int) {}

    override fun beforeListItemsRemoved(data: List<*>, from: Int, to: Int) {}

    /**
     * from is inclusive and to is exclusive. For example, from=1 and to=3 with category 2 selected
     * makes index 2 get clicked again.
     */
    override fun listItemsRemoved(data: List<*>, from: Int, to: Int) {
        audioListView.postDelayed({
            val selectedCategory = uiStateAudio.selectedCategory
            if (from <= selectedCategory && selectedCategory < to) {
                categoryListAdapter.dispatchOnItemClick(uiStateAudio.selectedCategory)
                categoryListAdapter.setSelection(uiStateAudio.selectedCategory)
            }
        }, 100)
    }

    companion object {
        const val TOOL_ID: String = "imgly_tool_audio_gallery"
        /**
         * The category id is appended to this prefix to form each custom fragment's tag.
         */
        private const val CUSTOM_AUDIO_FRAGMENT_TAG = "CUSTOM_AUDIO_FRAGMENT_TAG"

        private val LAYOUT = R.layout.imgly_panel_tool_audio_gallery
    }
}
