/*
 * Launches EditorActivity, lets its main looper run for one second of simulated time, then draws
 * the window's decor view into a bitmap and writes it to a PNG file. Native graphics mode makes
 * the drawing produce real pixels.
 */
package ly.img.android.pesdk.ui.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Starts the editor under Robolectric, the Android host here, and saves what it shows as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartEditor {
    @Test
    fun start() {
        val view = Robolectric.buildActivity(EditorActivity::class.java).setup().get().window.decorView
        // Moves the looper clock on by one second and runs the tasks that fall due, so posted
        // layout and setup work finishes before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path, resolved against the test run's working directory.
        val file = File("target/editor.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
