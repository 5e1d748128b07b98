/*
 * Launches the app once against the replacement server and records what the launcher shows: a PNG
 * of the window's decor view and the text of every shown TextView. The server starts before the
 * activity so that the activity's start-up calls reach it. It stops in finally even if launching
 * or drawing throws.
 */
package com.dalratro.dalratro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command: plays the host's part only. Robolectric builds the Application from
 * the manifest; this starts the replacement API server (on 8080 unless -Dstubs.server.port says
 * otherwise) and picks it in the app's developer setting
 * (TestBackend),
 * launches the launcher activity, idles the main looper, then saves a screenshot and prints the
 * screen's visible texts. Not a test: surefire runs it only when named (-Dtest=LaunchApp).
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        // The dev_local environment's own port, so that its ticket base (no custom setting) reaches it.
        val server = TestBackend.start(Integer.getInteger("stubs.server.port", 8080))
        try {

            val activity = Robolectric.buildActivity(SearchActivityKt::class.java).setup().get()
            // Twenty rounds of 250 ms looper time give about 5 s of app time, and each round has a
            // short real sleep so background threads can post their results.
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
                Thread.sleep(50)
            }
            val root = activity.window.decorView
            // Width and height are kept at least 1, since createBitmap rejects a zero size from a
            // window that was never laid out.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The screenshot system property overrides the default path.
            val out = File(System.getProperty("screenshot", "target/launcher.png"))
            out.parentFile?.mkdirs()
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
            println("Visible texts:")
            printTexts(root)
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
