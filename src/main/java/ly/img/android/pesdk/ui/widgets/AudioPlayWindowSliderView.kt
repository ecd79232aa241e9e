/*
 * Draws the overlay's full track as a grey bar, the stretch the video covers from the start time
 * as a blue window, and the playhead as a red line, all scaled to the view's width. Dragging
 * centres the window on the finger. The drag previews in dragStartTime and commits to
 * AudioOverlaySettings.startTime on release, so one drag records one history step.
 */
package ly.img.android.pesdk.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.activity.EditorActivity

/** The overlay's track (grey), its window under the video (blue) and the playhead (red). */
class AudioPlayWindowSliderView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var stateHandler: StateHandler? = null
    private var trackLengthInMs = 0L
    private var dragStartTime: Long? = null
    private val paint = Paint()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Works only inside EditorActivity, whose handler the view registers with.
        val handler = (context as EditorActivity).stateHandler
        stateHandler = handler
        handler.register(this)
    }

    override fun onDetachedFromWindow() {
        stateHandler?.unregister(this)
        super.onDetachedFromWindow()
    }

    fun updateSource() {
        val overlay = stateHandler?.get(AudioOverlaySettings::class)?.audioOverlay
        // Decodes the clip to learn its length; with no overlay the length is 0, and nothing is
        // drawn or dragged.
        trackLengthInMs = overlay?.audioTrackAsset?.audioSource?.createPCMAudioData()?.durationInMs ?: 0
        postInvalidate()
    }

    fun updateView() = postInvalidate()

    override fun onDraw(canvas: Canvas) {
        val handler = stateHandler ?: return
        if (trackLengthInMs <= 0) return
        val video = handler[VideoState::class]
        val start = dragStartTime ?: handler[AudioOverlaySettings::class].startTime
        // For example, a width of 1000 and an 8000 ms track give 0.125 px/ms, so a start of 2000
        // with a 2000 ms video paints the window from 250 to 500.
        val scale = width.toFloat() / trackLengthInMs
        val bottom = height.toFloat()
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), bottom, paint)
        paint.color = Color.rgb(30, 110, 220)
        canvas.drawRect(start * scale, 0f, (start + video.videoLengthInMs) * scale, bottom, paint)
        paint.color = Color.RED
        val playhead = (start + video.presentationTimeInMs) * scale
        canvas.drawRect(playhead - 2, 0f, playhead + 2, bottom, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handler = stateHandler ?: return false
        if (trackLengthInMs <= 0) return false
        val videoLength = handler[VideoState::class].videoLengthInMs
        // For example, x 500 on a 1000 px view of an 8000 ms track gives 4000 ms; minus half a
        // 2000 ms video, that is 3000.
        val start = (event.x / width * trackLengthInMs - videoLength / 2).toLong()
        // Keeps the window inside the track, between 0 and the track length minus the video
        // length, or at 0 if the video is longer.
        dragStartTime = start.coerceIn(0, maxOf(0, trackLengthInMs - videoLength))
        if (event.action == MotionEvent.ACTION_UP) {
            handler[AudioOverlaySettings::class].startTime = dragStartTime!!
            dragStartTime = null
        }
        invalidate()
        return true
    }
}
