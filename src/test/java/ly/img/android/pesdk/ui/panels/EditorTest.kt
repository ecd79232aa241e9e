/*
 * Robolectric tests that drive the audio panels of EditorActivity through its real views and check
 * the state models behind them. The helpers click or tap a view and then settle, draining first
 * the background worker and then the main looper. Audio output is detected by counting the bytes
 * written to the shadow AudioTrack. TestAudioFragment records the calls the editor makes to a
 * custom category. The tests cover choosing an overlay, gallery categories and restored selection,
 * preview playback, the custom fragment's lifecycle, list changes, undo and redo, muting and the
 * start-time slider.
 */
package ly.img.android.pesdk.ui.panels

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.ui.activity.EditorActivity
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.custom.CustomAudioFragment
import ly.img.android.pesdk.ui.custom.CustomAudioFragment.PlayState
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.model.state.UiStateAudio
import ly.img.android.pesdk.ui.panels.item.AudioTrackCategoryItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.panels.item.CustomAudioTrackCategoryItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.ui.widgets.AudioPlayWindowSliderView
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** An integrator's custom audio category. */
class TestAudioFragment : CustomAudioFragment() {
    /**
     * Records the callbacks in order, so tests can check both which ones came and their order.
     */
    val calls = ArrayList<String>()
    override fun onAudioPanelClosed() = calls.plusAssign("closed")
    override fun onReleaseSelectionRequested() = calls.plusAssign("release")
    override fun onPauseRequested() = calls.plusAssign("pause")
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    /**
     * JUnit makes a new EditorTest for each test method, so every test gets a fresh activity and
     * state handler.
     */
    private val controller = Robolectric.buildActivity(EditorActivity::class.java).setup()
    private val editor = controller.get()
    private val state = editor.stateHandler
    private val overlaySettings = state[AudioOverlaySettings::class]
    private val audioState = state[UiStateAudio::class]
    private val categories = state[UiConfigAudio::class].audioTrackLists
    private val options = ly.img.android.pesdk.ui.R.id.optionList
    /**
     * Adds up the bytes handed to any shadow AudioTrack from construction onward; awaitAudio
     * watches this count for growth.
     */
    private val written = AtomicInteger().also { count -> ShadowAudioTrack.addAudioDataListener { _, data, _ -> count.addAndGet(data.size) } }

    /**
     * Each round waits until the worker has run every task queued before the empty one, then runs
     * 400 ms of main-looper time. Three rounds let work that posts further work across the two
     * threads finish.
     */
    private fun settle() = repeat(3) {
        ThreadUtils.runAsync {}.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * Gives null when the view is not in the current layout, which is how the tests check that a
     * panel has closed.
     */
    private fun <T : View> view(id: Int) = editor.findViewById<T>(id)

    private fun click(id: Int) = view<View>(id).performClick().also { settle() }

    /**
     * Only rows the RecyclerView has laid out are returned, and each one is expected to be a
     * TextView.
     */
    private fun rows(listId: Int) = view<RecyclerView>(listId).let { list -> (0 until list.childCount).map { list.getChildAt(it) as TextView } }

    private fun names(listId: Int) = rows(listId).map { it.text.toString() }

    /**
     * Throws if no shown row has that text.
     */
    private fun tap(listId: Int, name: String) = rows(listId).first { it.text == name }.performClick().also { settle() }

    /**
     * getValue throws if the asset id is not registered.
     */
    private fun asset(id: String) = state[AssetConfig::class].getAssetMap(AudioTrackAsset::class.java).getValue(id)

    /**
     * single() throws on zero or several instances, which is how the tests check that the fragment
     * exists exactly once.
     */
    private fun fragment() = editor.supportFragmentManager.fragments.filterIsInstance<TestAudioFragment>().single()

    private fun awaitAudio(): Boolean {
        val start = written.get()
        // Polls for up to 2 s and returns true as soon as any new bytes are written; false means
        // the preview wrote nothing in that window.
        repeat(100) { if (written.get() > start) return true else Thread.sleep(20) }
        return false
    }

    private fun chooseOverlay() {
        click(R.id.gallery)
        tap(R.id.songList, "tone low")
        click(R.id.accept)
    }

    private fun openCustomCategory(): TestAudioFragment {
        // The category is added before the gallery opens, so it shows up among the options.
        categories.add(CustomAudioTrackCategoryItem("mine", "Mine", TestAudioFragment::class.java))
        click(R.id.gallery)
        tap(options, "Mine")
        return fragment()
    }

    @Test
    fun editorStartsAndAcceptsATrackAsOverlay() {
        chooseOverlay()
        assertEquals("tone_low", overlaySettings.audioOverlay!!.audioTrackAsset.id)
        assertNull(editor.findViewById<View>(R.id.songList))
        assertFalse(state[TrimSettings::class].isMuted())
    }

    @Test
    fun galleryListsCategoriesRestoresTheRememberedOnesAndMutes() {
        // Index 1 is the Chords category; setting it and a track beforehand checks that the
        // gallery restores both.
        audioState.selectedCategory = 1
        audioState.selectedAudioTrackAsset = asset("chord_minor")
        click(R.id.gallery)
        assertEquals(listOf("Tones", "Chords"), names(options))
        assertEquals(listOf("chord major", "chord minor"), names(R.id.songList))
        val colors = rows(R.id.songList).map { (it.background as ColorDrawable).color }
        // The remembered track's row is drawn in a different color from the other row.
        assertNotEquals(colors[0], colors[1])
        // Opening the gallery mutes the video.
        assertTrue(state[TrimSettings::class].isMuted())
    }

    @Test
    fun pickingACategoryFillsTheSongListAndOpensTheExpandView() {
        click(R.id.gallery)
        tap(options, "Chords")
        assertEquals(listOf("chord major", "chord minor"), names(R.id.songList))
        assertEquals(1, audioState.selectedCategory)
        assertEquals(View.VISIBLE, view<View>(R.id.expandView).visibility)
    }

    @Test
    fun tappingATrackPlaysItAndTappingAgainStops() {
        click(R.id.gallery)
        tap(R.id.songList, "tone high")
        assertSame(asset("tone_high"), audioState.selectedAudioTrackAsset)
        assertTrue(awaitAudio())
        tap(R.id.songList, "tone high")
        assertNull(audioState.selectedAudioTrackAsset)
        // A single distinct color means no row is highlighted any more.
        assertEquals(1, rows(R.id.songList).map { (it.background as ColorDrawable).color }.distinct().size)
        assertFalse(awaitAudio())
    }

    @Test
    fun customCategoryFragmentIsCreatedOnceAndDrivesThePreview() {
        val fragment = openCustomCategory()
        assertEquals(R.id.customAudioContainer, fragment.id)
        assertEquals(View.GONE, view<View>(R.id.songList).visibility)
        tap(options, "Tones")
        // Switching to another category hides the fragment but keeps it.
        assertTrue(fragment.isHidden)
        tap(options, "Mine")
        assertSame(fragment, fragment())
        assertFalse(fragment.isHidden)

        // After a selection with true, the reported player state is PLAY.
        fragment.audioSelectedListener!!(asset("chord_major"), true)
        assertEquals(PlayState.PLAY, fragment.getPlayerStateListener!!())
        assertSame(asset("chord_major"), audioState.selectedAudioTrackAsset)
        fragment.setPlayerStateListener!!(PlayState.PAUSED)
        assertEquals(PlayState.PAUSED, fragment.getPlayerStateListener!!())
        // A pause request from the fragment also clears the selected track.
        fragment.requestPauseListener!!()
        assertNull(audioState.selectedAudioTrackAsset)

        tap(options, "Tones")
        tap(R.id.songList, "tone low")
        // Tapping a built-in track while the custom fragment exists asks it to pause first and
        // then to release its selection.
        assertEquals(listOf("pause", "release"), fragment.calls)
    }

    @Test
    fun cancelLeavesTheOverlayUnmutesAndClosesCustomFragments() {
        val fragment = openCustomCategory()
        fragment.audioSelectedListener!!(asset("chord_major"), false)
        click(R.id.cancel)
        assertNull(overlaySettings.audioOverlay)
        assertFalse(state[TrimSettings::class].isMuted())
        assertEquals(listOf("closed"), fragment.calls)
        // Cancel removes the custom fragment as well as closing it.
        assertTrue(editor.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun editorPauseResumeAndShutdownReachThePreviewPlayer() {
        val fragment = openCustomCategory()
        fragment.audioSelectedListener!!(asset("tone_low"), true)
        // Pausing the activity pauses the preview, resuming plays it again, and destroying it
        // stops it.
        controller.pause()
        assertEquals(PlayState.PAUSED, fragment.getPlayerStateListener!!())
        controller.resume()
        assertEquals(PlayState.PLAY, fragment.getPlayerStateListener!!())
        controller.pause().stop().destroy()
        assertEquals(PlayState.STOPPED, fragment.getPlayerStateListener!!())
    }

    @Test
    fun removingTheSelectedCategoryClicksTheItemInItsSlot() {
        // The categories become Tones, Chords, More, and More holds only tone_high.
        categories.add(AudioTrackCategoryItem("More", "More", DataSourceIdItemList().apply { add(AudioTrackItem("tone_high", "tone high")) }))
        click(R.id.gallery)
        tap(options, "Chords")
        // Removing Chords moves More into slot 1, the selected slot, so the song list shows tone
        // high.
        categories.removeAt(1)
        settle()
        assertEquals(listOf("tone high"), names(R.id.songList))
        // The list becomes Tones, Tones, More; clearing the first entry leaves Tones, More, so
        // slot 1 still holds More.
        categories.add(1, categories[0])
        categories.subList(0, 1).clear()
        settle()
        assertEquals(listOf("tone high"), names(R.id.songList))
    }

    @Test
    fun optionsPanelFollowsHistoryPlaybackAndMute() {
        // With no overlay chosen yet there is nothing to undo.
        assertFalse(view<View>(R.id.undo).isEnabled)
        chooseOverlay()
        assertTrue(view<View>(R.id.undo).isEnabled)
        assertEquals(View.VISIBLE, view<View>(R.id.slider).visibility)
        click(R.id.mute)
        assertEquals("Unmute", view<TextView>(R.id.mute).text)
        click(R.id.play)
        assertEquals("Pause", view<TextView>(R.id.play).text)
        assertTrue(awaitAudio())
        click(R.id.play)
        assertFalse(awaitAudio())

        click(R.id.undo)
        assertNull(overlaySettings.audioOverlay)
        assertTrue(view<View>(R.id.redo).isEnabled)
        // An undo is a revert, which leaves the panel's visibility as it was.
        assertEquals(View.VISIBLE, view<View>(R.id.slider).visibility)
        click(R.id.redo)
        assertEquals("tone_low", overlaySettings.audioOverlay!!.audioTrackAsset.id)
        click(R.id.gallery)
        // Reopening the gallery hides the container that holds the slider.
        assertEquals(View.GONE, (view<View>(R.id.slider).parent as View).visibility)
    }

    @Test
    fun sliderSetsTheStartTimeAndDrawsThePlayhead() {
        chooseOverlay()
        val slider = view<View>(R.id.slider)
        val x = slider.width * 0.75f
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1f, 0))
        // Pressing alone does not change the start time; only the release sets it, and at three
        // quarters of the width it becomes 2000 ms.
        assertEquals(0L, overlaySettings.startTime)
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1f, 0))
        assertEquals(2000L, overlaySettings.startTime)

        click(R.id.play)
        val video = state[VideoState::class]
        val bitmap = Bitmap.createBitmap(slider.width, slider.height, Bitmap.Config.ARGB_8888)
        slider.draw(Canvas(bitmap))
        // The playhead maps start plus video time over 4000 ms of width: with width 800 and time
        // 400, (2000 + 400) * 800 / 4000 = 480.
        val playhead = ((2000 + video.presentationTimeInMs) * slider.width / 4000).toInt()
        assertTrue(video.presentationTimeInMs > 0)
        // Row 1 at the playhead's x must be drawn in red.
        assertEquals(Color.RED, bitmap.getPixel(playhead, 1))
    }

    @Test
    fun viewsGetInitCallsWhenRegisteredAndNoCallsAfter() {
        chooseOverlay()
        val slider = AudioPlayWindowSliderView(editor, null)
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        // A slider not yet in the view tree ignores touches.
        assertFalse(slider.dispatchTouchEvent(touch))
        val container = view<ViewGroup>(R.id.panelContainer)
        container.addView(slider)
        assertTrue(slider.dispatchTouchEvent(touch))
        container.removeView(slider)
        overlaySettings.audioOverlay = null
        // After removal the detached slider gets no further state calls, so it still takes touches
        // even though the overlay is now null.
        assertTrue(slider.dispatchTouchEvent(touch))
        // The slider in the layout does get the change and stops taking touches once there is no
        // overlay.
        assertFalse(view<View>(R.id.slider).dispatchTouchEvent(touch))
    }
}
