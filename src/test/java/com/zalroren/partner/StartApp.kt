/*
 * Runs the app interactively under Robolectric as a console loop rather than as a check. A list of
 * ActivityControllers acts as the back stack. Each pass follows an intent that the front screen
 * started, drops finished screens and resumes the one beneath. It then runs the main looper while
 * gathering snackbar and toast text, prints and draws the front screen, and reads one command. The
 * toasts field persists between passes so each toast is reported once.
 */
package com.zalroren.partner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalroren.partner.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start command (not a test): starts the backend's stand-in, launches the app's launcher
 * activity under Robolectric (its host here) and shows what each screen holds, as text and as
 * target/screen.png. Then it reads lines from the console: `tap <text>`, `type <hint>=<value>`,
 * `back`, or an empty line to stop. Sign-in codes appear on the stand-in's console.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun run() {
        // The stack starts with MainActivity fully set up; the last element is always the screen
        // in front.
        val screens = ArrayDeque<ActivityController<out Activity>>(listOf(Robolectric.buildActivity(MainActivity::class.java).setup()))
        val input = System.`in`.bufferedReader()
        while (true) {
            settle(800)
            // Follows the screen the app opened last, as the host would bring it to the front.
            val next = screens.last().get().started()
            // An intent without a component, such as a dial or a share, cannot be built as an
            // activity here, so it is only printed.
            if (next != null && next.component == null) println("(handed to the host: $next)")
            if (next?.component != null) {
                // The current front screen is paused and stopped before the new one is created on
                // top of it.
                screens.last().pause().stop()
                screens.add(Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                    .setup())
                settle(800)
            }
            // What each screen said, read before a screen that finished itself is dropped; the one
            // beneath it then comes back to the front.
            val said = LinkedHashSet<String>()
            screens.forEach { said += messages(it.get()) }
            val top = screens.last()
            // Only the front screen is still resumed, so only it is paused and stopped before
            // destroy; screens beneath were stopped when they were covered.
            screens.filter { it.get().isFinishing }.forEach { (if (it === top) it.pause().stop() else it).destroy() }
            screens.removeAll { it.get().isFinishing }
            if (screens.isEmpty()) return
            // When the front screen was removed, the one now on top is restarted and resumed from
            // its stopped state.
            if (screens.last() !== top) { screens.last().restart().resume(); settle(800) }
            val screen = screens.last().get()
            // Runs the clock on 3 s, and on while a snackbar still shows, gathering what is said.
            for (i in 0 until 150) {
                val now = messages(screen)
                said += now
                // Runs at least 30 ticks of 100 ms (3 s) and at most 150 (15 s), stopping early
                // once no message is showing.
                if (i >= 30 && now.isEmpty()) break
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            println("\n== ${screen.javaClass.simpleName} ==\n${screen.shown().trim()}")
            said.forEach { println("(said: $it)") }
            draw(screen)
            print("\n> ")
            // A closed console yields null, which becomes empty and ends the run like an empty
            // line.
            val line = input.readLine()?.trim().orEmpty()
            // A failing command only prints its message, so a mistyped label does not end the
            // session.
            runCatching {
                when {
                    line.isEmpty() -> return
                    line == "back" -> screen.finish()
                    // Tabs and chips handle the tap themselves, with no click listener of their own.
                    line.startsWith("tap ") -> line.removePrefix("tap ").let { t ->
                        runCatching { screen.click(t) }.onFailure { if ("not clickable" in it.message.orEmpty()) screen.tap(t) else throw it }
                    }
                    // Splits on the first '=' only, so the value may contain '='; a line without
                    // '=' fails on it[1], and the handler prints that failure.
                    line.startsWith("type ") -> line.removePrefix("type ").split("=", limit = 2).let { screen.type(it[0], it[1]) }
                }
            }.onFailure { println(it.message) }
        }
    }

    /** The snackbars that [screen] shows, and a toast shown since the last look. */
    private fun messages(screen: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // Snackbar text is found anywhere in the view tree by the Material library's
            // snackbar_text id.
            if (v.id == com.google.android.material.R.id.snackbar_text) out += (v as TextView).text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(screen.window.decorView)
        // Compares the total toast count with the count last seen, so only the latest toast is
        // reported even if several were shown since.
        if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); out += ShadowToast.getTextOfLatestToast() }
        return out
    }
    private var toasts = 0

    /**
     * runCatching keeps a drawing failure from stopping the loop.
     */
    private fun draw(screen: Activity) = runCatching {
        val root = screen.window.decorView
        // Each side is forced to at least 1, because a bitmap cannot have zero width or height, as
        // it would before layout.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(drawn to target/screen.png)")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            // Runs run() through JUnit so the AppTest setup applies, then exits with 0 on success
            // and 1 otherwise.
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
