/*
 * Runs blocks on one background daemon thread in submission order, and runs main-thread runnables
 * either inline or by posting them to the main looper.
 */
package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

object ThreadUtils {
    /**
     * With a single thread, a later task's Future completes only after every earlier task; the
     * daemon flag keeps it from holding the JVM open.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "worker").apply { isDaemon = true } }
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun runAsync(block: () -> Unit): Future<*> = worker.submit(block)

    @JvmStatic
    fun runOnMainThread(runnable: MainThreadRunnable) {
        // On the main thread the runnable runs at once, before this call returns; elsewhere it is
        // queued.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    abstract class MainThreadRunnable : Runnable
}
